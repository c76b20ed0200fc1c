/*
 * Turns a structure into a reaction where possible, optionally auto-maps it, and returns it as mrv
 * text. convertAndExport then feeds that text through MolConvertService to produce a cached export
 * response.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.reaction.ReactionConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.mapper.AutoMapper;
import com.beldetia.webservices.core.request.ReactionConvertRequest;
import com.beldetia.webservices.core.request.SimpleMolConvertRequest;
import com.beldetia.webservices.core.request.SimpleReactionExportReqest;
import com.beldetia.webservices.core.response.MolConvertResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class ReactionConverterService {
    
    private final MolConvertService service;
    
    public ReactionConverterService(MolConvertService service) {
        this.service = service;
    }
    
    public String convert(ReactionConvertRequest reactionConvertReq) throws IOException {
        Molecule mol = MolImporter.importMol(reactionConvertReq.getStructure());
        // Null when the structure is neither a reaction nor convertible to one; the original
        // molecule is then exported unchanged.
        RxnMolecule rxn = convertToRxn(mol); 
        automapRxn(reactionConvertReq, rxn);
        if (rxn != null) {
            mol = rxn;
        }
        return MolExporter.exportToFormat(mol, "mrv:P");
    }

    private static void automapRxn(ReactionConvertRequest reactionConvertReq, RxnMolecule rxn) {
        // Mapping runs only for the COMPLETE style with a non-null reaction; a missing parameter
        // object skips it.
        if (reactionConvertReq.getParameters()!=null && "COMPLETE".equals(reactionConvertReq.getParameters().getAutoMappingStyle()) && rxn!=null) {
            AutoMapper.mapReaction(new Molecule[]{rxn});
        }
    }

    private static RxnMolecule convertToRxn(Molecule mol) {
        // An existing reaction is used directly. Only otherwise is a conversion attempted, and a
        // result that is not a reaction is discarded.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if( rxn == null) {
            Molecule temp = ReactionConverter.convertToReaction(mol);
            if( temp instanceof RxnMolecule ) {
                rxn = (RxnMolecule) temp;
            }
        }
        return rxn;
    }
    
    public MolConvertResponse convertAndExport(SimpleReactionExportReqest request, HttpServletRequest servletRequest) throws Exception {
        // Only the structure is copied here; the export parameters are used in the second step
        // instead.
        ReactionConvertRequest rconvert = new ReactionConvertRequest();
        rconvert.setStructure(request.getStructure());
        String result = this.convert(rconvert);
        SimpleMolConvertRequest simpleRequest = new SimpleMolConvertRequest();
        simpleRequest.setStructure(result);
        simpleRequest.setParameters(request.getParameters());
        // The mrv text from convert becomes the input of an ordinary conversion, so the result is
        // cached and its URLs are built as for plain structures.
        return service.convert(simpleRequest, servletRequest);
    }

}
