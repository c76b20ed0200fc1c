/*
 * Declares the InChI export format options and builds configured exporters. The fluent Builder
 * records whether auxiliary information is omitted and whether the InChIKey is exported. The
 * protected constructor hands the builder to the parent, then copies both flags onto the annotated
 * fields. The no-arg constructor uses a fresh builder, so both flags start false.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.Format;
import beldetia.formats.FormatOption;

/**
 *
 * InChi exporter.
 *
 */
@Format(name="inchi", separator=",")
public class InchiExporter extends InchiKeyExporter{

    @FormatOption(
        name = "omitAuxInformation",
        description = "Omit auxiliary information (default: Include).",
        string = "AuxNone",
        order = 1
    )
    private boolean omitAuxInformation;

    @FormatOption(
        name = "exportInchiKey",
        description = "Exports the InChIKey as well.",
        string = "Key",
        order = 2
    )
    private boolean exportInchiKey;

    
    /////////////////////FluentAPI/////////////////////////////////////////////
    
    public static abstract class Builder<T extends Builder<T>> extends InchiKeyExporter.Builder<T>{
        
        private boolean omitAuxInformation;
        private boolean exportInchiKey;

        public T omitAuxInformation(){
            omitAuxInformation = true;
            return self();
        }
        
        public T exportInchiKey(){
            exportInchiKey = true;
            return self();
        }
        
        @Override
        public InchiExporter build() {
            return new InchiExporter(this);
        }
    }
    
    /**
     * Concrete type behind builder(); self returns this so that chained calls keep the builder
     * type.
     */
    private static class InchikeyBuilder extends Builder<InchikeyBuilder> {
        @Override
        public InchikeyBuilder self() {return this;}
    }
    
    public static Builder<?> builder() {
        return new InchikeyBuilder();
    }
    
    /**
     * Parent builder state is applied first, then the two flags read from the same builder.
     */
    protected InchiExporter(Builder<?> builder) {
        super(builder);
        this.omitAuxInformation = builder.omitAuxInformation;
        this.exportInchiKey = builder.exportInchiKey;
    }
    
    ////////////////////No-arg constructor////////////////////////////////////////
    
    public InchiExporter() {
       this(builder());
    }
    
    
    //////////////////////////////////////////////////////////////////////////

    public boolean isAuxInformationOmitted() {
        return this.omitAuxInformation;
    }
    
    public boolean isInchiKeyExported() {
        return this.exportInchiKey;
    }
    
}
