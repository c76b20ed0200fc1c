/*
 * Converts an incoming structure to the requested format, stores the result in MolConvertCache,
 * and builds a response with the content plus URLs to fetch it again. Import goes through the
 * importer chain, and structures without coordinates get a 2D clean first. The base URL is rebuilt
 * from the servlet request and honours a forwarded-protocol header.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.webservices.core.request.SimpleMolConvertRequest;
import com.beldetia.webservices.core.response.MolConvertResponse;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class MolConvertService {
    
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    private final MoleculeImporterServiceChain chain;
    
    public MolConvertService(MoleculeImporterServiceChain chain) {
        this.chain = chain;
    }
    
    public MolConvertResponse convert(SimpleMolConvertRequest request, HttpServletRequest servletRequest) throws Exception {
        Molecule mol = chain.importMol(request.getStructure(), request.getInputFormat());
        // Dimension zero means there are no coordinates, so a 2D clean runs before export.
        if (mol.getDim() == 0) {
            Cleaner.clean(mol, 2);
        } 
        Object converted = MolExporter.exportToObject(mol, request.getParameters());
        MolConvertResponse response = new MolConvertResponse();
        if (converted instanceof String) {
            response.setStructure((String)converted);
        } else if (converted instanceof byte[]) {
            response.setBinaryStructure(Base64.getEncoder().encodeToString((byte[])converted));
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(converted);
            oos.flush();
            oos.close();
            byte[] bytes = baos.toByteArray();
            response.setBinaryStructure(Base64.getEncoder().encodeToString(bytes));
            converted = bytes;
        }
        String hash = MolConvertCache.saveConversion(request, converted);
        String url = getBaseUrl(servletRequest) + "util/export/struc_" + hash;
        response.setContentBaseUrl(url);
        response.setContentUrl(url +"?format=" + request.getParameters() + "&contentName=structure");
        response.setFormat(request.getParameters());
        return response;
    }

    private static String getBaseUrl(HttpServletRequest request) {
        // Keeps the part of the path before util/calculate, so "/app/util/calculate/x" gives
        // "/app/" and the export link shares that prefix.
        String requestUri = request.getRequestURI().split("util/calculate")[0];
        StringBuilder sb = new StringBuilder();
        String xForwardedProto = request.getHeader("x-forwarded-proto");
        if (xForwardedProto != null && !xForwardedProto.isEmpty()) {
            // When the header holds several comma-separated values, the last one is used.
            String[] protocols = xForwardedProto.split(",");
            sb.append(protocols[protocols.length - 1]);
        } else {
            sb.append(request.getScheme());
        }
        sb.append("://");
        sb.append(request.getServerName());
        int port = request.getServerPort();
        // Ports 80 and 443 are left out of the URL; any other port is written after a colon.
        if (port != DEFAULT_HTTP_PORT && port !=  DEFAULT_HTTPS_PORT) {
            sb.append(":");
            sb.append(port);
        }
        sb.append(requestUri);
        return sb.toString();
    }
}
