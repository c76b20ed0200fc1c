/*
 * Serves previously converted structures as file downloads, looked up in the static
 * MolConvertCache by the hash that follows a struc_ prefix in the path. Both handlers map the same
 * path. Spring picks the second only when the format and contentName query parameters are both
 * present, and otherwise the first. A name without the prefix, or with nothing after it, gets 400,
 * and a hash missing from the cache gets 404. In both handlers the content type follows the cached
 * format.
 */
package com.beldetia.webservices.controller;

import com.beldetia.webservices.core.implementation.MolConvertCache;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExportController {

    @GetMapping("/rest-v1/util/export/{file_name}")
    public ResponseEntity<Object> getFile(@PathVariable("file_name") String fileName)  throws Exception {
        // Example: struc_ab12 yields the hash ab12, while struc_ alone fails the length check and
        // gets 400.
        if (fileName.startsWith("struc_") && fileName.substring("struc_".length()).length() > 0) {
            String hashString = fileName.substring("struc_".length());
            MolConvertCache.MolConvertCacheValue cachedValue = MolConvertCache.getConversion(hashString);
            if (cachedValue == null) {
                return new ResponseEntity<Object>(HttpStatus.NOT_FOUND);
            }

            HttpHeaders header = new HttpHeaders();
            header.setContentType(new MediaType("application", cachedValue.getFormat()));
            // The file name is built from the cached format without quoting, so format mrv gives
            // filename=structure.mrv.
            header.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=structure." + cachedValue.getFormat());
            return new ResponseEntity<Object>(cachedValue.getConvertedValue(), header, HttpStatus.OK);
        } else {
            return new ResponseEntity<Object>(HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * The params condition makes both query parameters required for this mapping to match. The
     * defaultValue settings therefore apply only when a parameter is present but empty.
     */
    @GetMapping(value = "/rest-v1/util/export/{file_name}", params = { "format", "contentName" })
    public ResponseEntity<Object> getFileByName(@PathVariable("file_name") String fileName, @RequestParam(value = "format", defaultValue = "mrv") String format, @RequestParam(value = "contentName", defaultValue = "structure") String downloadFileName)  throws Exception {
        if (fileName.startsWith("struc_") && fileName.substring("struc_".length()).length() > 0) {
            String hashString = fileName.substring("struc_".length());
            MolConvertCache.MolConvertCacheValue cachedValue = MolConvertCache.getConversion(hashString);
            if (cachedValue == null) {
                return new ResponseEntity<Object>(HttpStatus.NOT_FOUND);
            }

            HttpHeaders header = new HttpHeaders();
            header.setContentType(new MediaType("application", cachedValue.getFormat()));
            // Only the download name and extension come from the query; the content type still
            // follows the cached format, so the two can differ.
            header.set(HttpHeaders.CONTENT_DISPOSITION, attachmentDisposition(downloadFileName + "." + format));
            return new ResponseEntity<Object>(cachedValue.getConvertedValue(), header, HttpStatus.OK);
        } else {
            return new ResponseEntity<Object>(HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Builds a quoted filename parameter. Control characters below 0x20 and DEL are dropped, and
     * each quote or backslash is preceded by a backslash, so the value can neither close the
     * quoted string nor start a new header line. Example: the input a"b followed by a newline
     * becomes attachment; filename="a\"b".
     */
    private static String attachmentDisposition(String fileName) {
        StringBuilder sb = new StringBuilder("attachment; filename=\"");
        for (char c : fileName.toCharArray()) {
            if (c < 0x20 || c == 0x7f) {
                continue;
            }
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
