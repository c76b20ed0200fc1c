/*
 * Wires the backend's beans by hand through constructor arguments. The license cache feeds the
 * license controller. The importer list feeds an importer chain, which feeds the molecule
 * converter, which in turn feeds the reaction converter. The calculation and conversion
 * controllers sit on top of those two converters, while the export controller takes no
 * dependencies. Spring works out the order of creation from the method parameters, so the order of
 * declarations here has no effect.
 */
package com.beldetia.boot.autoconfigure;

import com.beldetia.webservices.controller.CalculateController;
import com.beldetia.webservices.controller.ConvertController;
import com.beldetia.webservices.controller.ExportController;
import com.beldetia.webservices.controller.LicenseController;
import com.beldetia.webservices.core.implementation.BasicMolImporter;
import com.beldetia.webservices.core.implementation.MolConvertService;
import com.beldetia.webservices.core.implementation.MoleculeImporter;
import com.beldetia.webservices.core.implementation.MoleculeImporterServiceChain;
import com.beldetia.webservices.core.implementation.ReactionConverterService;
import com.beldetia.webservices.core.license.LicenseCache;
import com.beldetia.webservices.core.license.LicenseLoaderCache;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
public class MarvinJsBackendConfiguration {

    @Bean
    @Autowired
    public LicenseController licenseController(LicenseCache licenseCache) {
        return new LicenseController(licenseCache);
    }

    @Bean
    @Order(100)
    public MoleculeImporter basic() {
        return new BasicMolImporter();
    }

    @Bean
    @Autowired
    public MoleculeImporterServiceChain moleculeImportChain(List<MoleculeImporter> importers) {
        return new MoleculeImporterServiceChain(importers);
    }

    @Bean
    @Autowired
    public MolConvertService molConvertService(MoleculeImporterServiceChain chain) {
        return new MolConvertService(chain);
    }

    @Bean
    @Autowired
    public ReactionConverterService reactionConverterService(MolConvertService service) {
        return new ReactionConverterService(service);
    }

    @Bean
    @Autowired
    public CalculateController calculateServices(MolConvertService molConvertService, ReactionConverterService reactionConverterService) {
        return new CalculateController(molConvertService, reactionConverterService);
    }

    @Bean
    @Autowired
    public ConvertController convertServices(ReactionConverterService reactionConverterService) {
        return new ConvertController(reactionConverterService);
    }

    @Bean
    public ExportController exportService() {
        return new ExportController();
    }

    /**
     * The bean name comes from the method name as written; the license controller's parameter is
     * matched by the LicenseCache type, not by that name.
     */
    @Bean
    public LicenseCache liceceCache() {
        return new LicenseLoaderCache();
    }
}
