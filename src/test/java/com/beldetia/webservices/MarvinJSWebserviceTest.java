/*
 * Starts the Spring Boot web service app with MockMvc and posts JSON to its REST routes. The
 * routes cover structure export with a cached download URL, license grants, 2D cleaning, adding
 * and removing hydrogens, CIP stereo labels, and reaction conversion and export. Replies hold
 * structure strings, which are imported again with MolImporter and checked for atom counts,
 * dimension, SMILES or atom maps. postJson requires HTTP 200, so any other status fails inside the
 * helper.
 */
package com.beldetia.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MRArrow;
import com.beldetia.webservices.marvinjs.MarvinJSWebserviceApp;

@SpringBootTest(classes = MarvinJSWebserviceApp.class)
@AutoConfigureMockMvc
class MarvinJSWebserviceTest {

    @Autowired
    private MockMvc mvc;

    private final ObjectMapper json = new ObjectMapper();

    private String postJson(String path, String body) throws Exception {
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    @Test
    void molExportConvertsAndTheExportRouteServesTheCachedResult() throws Exception {
        JsonNode r = json.readTree(postJson("/rest-v1/util/calculate/molExport",
                "{\"structure\":\"C[N+](C)(C)C1=CC=CC=C1\",\"parameters\":\"mrv\"}"));
        String mrv = r.get("structure").asText();
        assertTrue(mrv.contains("x2="), "a 0D input is cleaned in 2D: " + mrv);
        // One nitrogen, three methyls and six ring carbons make 10 atoms.
        assertEquals(10, MolImporter.importMol(mrv).getAtomCount());
        // contentUrl is absolute; removing the scheme and host leaves a path MockMvc can request,
        // and a GET on it must return the same MRV text.
        String path = r.get("contentUrl").asText().replaceFirst("^https?://[^/]+", "");
        assertEquals(mrv, mvc.perform(get(path)).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString());

        JsonNode b = json.readTree(postJson("/rest-v1/util/calculate/molExport",
                "{\"structure\":\"CCO\",\"parameters\":\"base64:mrv\"}"));
        // The base64: prefix on the format makes the reply base64-encoded, so it is decoded as
        // UTF-8 before import.
        String decoded = new String(Base64.getDecoder().decode(b.get("structure").asText()), StandardCharsets.UTF_8);
        assertEquals(3, MolImporter.importMol(decoded).getAtomCount());

        // For an unparsable structure, perform throws instead of returning a response.
        assertThrows(Exception.class, () -> mvc.perform(post("/rest-v1/util/calculate/molExport")
                .contentType(MediaType.APPLICATION_JSON).content("{\"structure\":\"xx((\",\"parameters\":\"mrv\"}")));
        // An export name that was never cached gives 404.
        mvc.perform(get("/rest-v1/util/export/struc_unknown")).andExpect(status().isNotFound());
    }

    @Test
    void grantRefusesOldTimestampsAndWrongSignatures() throws Exception {
        String product = "Marvin for JavaScript";
        String now = Instant.now().toString();
        String s = product + now;
        // The signature is the SHA-256 hex of product plus timestamp, followed by that same string
        // reversed.
        String sig = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((s + new StringBuilder(s).reverse()).getBytes(StandardCharsets.UTF_8)));
        String body = "{\"product\":\"%s\",\"timestamp\":\"%s\",\"signature\":\"%s\"}";
        // Moving the first hex digit to the end and appending x breaks the match, and the reply
        // names the invalid signature.
        mvc.perform(post("/rest-v1/license/grant").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(body, product, now, sig.substring(1) + sig.charAt(0) + "x")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("Signature is invalid"));
        // The signature made for the current time is sent with an old fixed timestamp, and the
        // request is refused with 400.
        mvc.perform(post("/rest-v1/license/grant").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(body, product, "2020-01-01T00:00:00Z", sig)))
                .andExpect(status().isBadRequest());
        // The matching signature with the current timestamp is granted, and licensedTo comes back
        // empty.
        mvc.perform(post("/rest-v1/license/grant").contentType(MediaType.APPLICATION_JSON)
                .content(String.format(body, product, now, sig))).andExpect(status().isOk())
                .andExpect(jsonPath("$.licensedTo").value(""));
    }

    @Test
    void cleanAndHydrogenizerRoutes() throws Exception {
        Molecule cleaned = MolImporter.importMol(postJson("/rest-v1/util/convert/clean",
                "{\"structure\":\"CC(=O)O\",\"parameters\":{\"dim\":2}}"));
        assertEquals(2, cleaned.getDim());
        // Cleaning in 2D gives bond lengths within 0.05 of 1.5.
        assertEquals(1.5, cleaned.getBond(0).getLength(), 0.05);

        String added = postJson("/rest-v1/util/convert/hydrogenizer",
                "{\"structure\":\"CCO\",\"parameters\":{\"method\":\"HYDROGENIZE\"}}");
        // Explicit hydrogens on CCO: 2 C + 1 O + 6 H = 9 atoms.
        assertEquals(9, MolImporter.importMol(added).getAtomCount());
        // With empty parameters, the hydrogenizer route removes the explicit hydrogens again,
        // leaving 3 atoms and the SMILES CCO.
        String removed = postJson("/rest-v1/util/convert/hydrogenizer",
                "{\"structure\":" + json.writeValueAsString(added) + ",\"parameters\":{}}");
        Molecule back = MolImporter.importMol(removed);
        assertEquals(3, back.getAtomCount());
        assertEquals("CCO", MolExporter.exportToFormat(back, "smiles").trim());
    }

    @Test
    void cipStereoInfoLabelsCentresAndDoubleBonds() throws Exception {
        JsonNode r = json.readTree(postJson("/rest-v1/util/calculate/cipStereoInfo",
                "{\"structure\":\"C/C=C/[C@@H](N)C(=O)O\"}"));
        // Counting from 0, the [C@@H] carbon is atom 3 and is labelled R; the C/C=C/ double bond
        // is labelled E.
        assertEquals("R", r.at("/tetraHedral/0/chirality").asText());
        assertEquals(3, r.at("/tetraHedral/0/atomIndex").asInt());
        assertEquals("E", r.at("/doubleBond/0/cistrans").asText());
    }

    @Test
    void ringDoubleBondsOfADrawnTolueneHaveNoCisTrans() throws Exception {
        Molecule m = MolImporter.importMol("Cc1ccccc1");
        // Dearomatizing and cleaning give Kekulé ring double bonds with 2D coordinates, which are
        // sent as MRV.
        m.dearomatize();
        m.clean(2, null);
        String drawn = json.writeValueAsString(MolExporter.exportToFormat(m, "mrv"));
        JsonNode r = json.readTree(postJson("/rest-v1/util/calculate/molExport",
                "{\"structure\":" + drawn + ",\"parameters\":\"smiles\"}"));
        assertEquals("CC1=CC=CC=C1", r.get("structure").asText().trim());
        JsonNode cip = json.readTree(postJson("/rest-v1/util/calculate/cipStereoInfo", "{\"structure\":" + drawn + "}"));
        // No double bond in the six-ring gets a cis/trans entry; path returns a missing node of
        // size 0 if the key is absent.
        assertEquals(0, cip.path("doubleBond").size(), cip.toString());
        // An eight-membered ring keeps its double-bond stereo marks in exported SMILES.
        assertEquals("C1CCC\\C=C\\CC1", MolExporter.exportToFormat(MolImporter.importMol("C1CCC/C=C/CC1"), "smiles").trim());
    }

    @Test
    void reactionConverterMapsADrawnReaction() throws Exception {
        Molecule drawing = MolImporter.importMol("CC(=O)O.CCO");
        // The product shifted 30 to the right, with the arrow at x 20 to 25, gives the converter a
        // left-to-right drawing.
        drawing.clean(2, null);
        Molecule product = MolImporter.importMol("CC(=O)OCC");
        product.clean(2, null);
        for (MolAtom a : product.getAtomArray()) {
            a.setX(a.getX() + 30);
        }
        drawing.fuse(product);
        // Wrapping the drawing in an MDocument carries the arrow into the exported MRV along with
        // the molecules.
        new MDocument(drawing).addObject(new MRArrow(new DPoint3(20, 0, 0), new DPoint3(25, 0, 0)));
        String body = "{\"structure\":" + json.writeValueAsString(MolExporter.exportToFormat(drawing, "mrv"))
                + ",\"parameters\":{\"autoMappingStyle\":\"COMPLETE\"}}";
        RxnMolecule rxn = RxnMolecule.getReaction(MolImporter.importMol(postJson(
                "/rest-v1/util/convert/reactionConverter", body)));
        assertEquals(2, rxn.getReactants().length);
        assertEquals(1, rxn.getProducts().length);
        for (MolAtom a : rxn.getProducts()[0].getAtomArray()) {
            assertTrue(a.getAtomMap() > 0, "every product atom is mapped");
        }

        JsonNode exported = json.readTree(postJson("/rest-v1/util/calculate/reactionExport",
                body.replaceFirst("\\{\"autoMappingStyle\":\"COMPLETE\"\\}", "\"smiles\"")));
        assertEquals("CC(=O)O.CCO>>CC(=O)OCC", exported.get("structure").asText().trim());

        // A reaction SMILES is also accepted directly, and its product atoms are mapped.
        RxnMolecule fromSmiles = RxnMolecule.getReaction(MolImporter.importMol(postJson(
                "/rest-v1/util/convert/reactionConverter",
                "{\"structure\":\"CC(=O)O.OCC>>CC(=O)OCC\",\"parameters\":{\"autoMappingStyle\":\"COMPLETE\"}}")));
        assertEquals(2, fromSmiles.getReactants().length);
        assertTrue(fromSmiles.getProducts()[0].getAtom(0).getAtomMap() > 0);
    }
}
