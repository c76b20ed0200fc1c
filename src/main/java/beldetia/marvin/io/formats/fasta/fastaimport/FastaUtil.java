/*
 * Splits a FASTA definition line into a sequence format guess and named properties, and flattens a
 * sequence body into one letter string. readDefLine tries each database pattern in turn, each with
 * an optional leading gi prefix, and returns on the first match. If none matches, the text after
 * any gi prefix goes into a single "identifier" property. preprocess reads the whole stream into
 * one string.
 */
package beldetia.marvin.io.formats.fasta.fastaimport;

import beldetia.formats.MolInputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FastaUtil {

    public static enum Format {
        DNA, RNA, PEPTIDE, UNSPECIFIED
    }

    /**
     * Holds the parse result; format stays UNSPECIFIED unless a database pattern matches.
     */
    public static class FastaHeaderInfo {
        public Format format = Format.UNSPECIFIED;
        public Map<String,String> properties = new HashMap<String, String>();
    }

    public static FastaHeaderInfo readDefLine(String defline) {
        String databaseIdentifiers[][] = {
            {"GenBank", "gb\\|(.*)\\|(.*)", "accession;locus"},
            {"EMBL Data Library", "emb\\|(.*)\\|(.*)", "accession;locus"},
            {"DDBJ", "dbj\\|(.*)\\|(.*)", "accession;locus"},
            {"NBRF PIR", "pir\\|\\|(.*)", "entry"},
            {"Protein Research Foundation", "prf\\|\\|(.*)", "name"},
            {"SWISS-PROT", "sp\\|(.*)\\|(.*)", "accession;entry name"},
            {"Brookhaven Protein Data Bank", "pdb\\|(.*)\\|(.*)", "entry;chain"},
            {"Patents", "pat\\|(.*)\\|(.*)", "country;number"},
            {"GenInfo Backbone Id", "bbs\\|(.*)", "number"},
            {"General database identifier", "gnl\\|(.*)\\|(.*)", "database;identifier"}, 
            {"NCBI Reference Sequence", "ref\\|(.*)\\|(.*)", "accession;locus"},
            {"Local Sequence identifier", "lcl\\|(.*)", "identifier"}
        };
        // Parallel to databaseIdentifiers: entry i gives the format for pattern i, so both arrays
        // must keep the same order and length.
        Format format[] = {
            Format.DNA,
            Format.DNA,
            Format.DNA,
            Format.UNSPECIFIED,
            Format.PEPTIDE,
            Format.PEPTIDE,
            Format.PEPTIDE,
            Format.UNSPECIFIED,
            Format.DNA,
            Format.UNSPECIFIED,
            Format.DNA,
            Format.UNSPECIFIED
        };
        
        // Optional "gi|digits|" prefix; its two capture groups are counted by prefixCaptureGroups,
        // so group 2 holds the gi number and database fields start at group 3.
        String giPrefix = "(gi\\|(\\d*)\\|)?";
        int prefixCaptureGroups = 2;
        FastaHeaderInfo info = new FastaHeaderInfo();
        // Stores the header without its first character; an empty defline throws here.
        info.properties.put("FASTA header", defline.substring(1));

        for (int i = 0; i < databaseIdentifiers.length; i++) {
            String databaseId[] = databaseIdentifiers[i];
            String regex = giPrefix + databaseId[1];
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(defline);

            // Searching from index 1 skips the leading character. The search is unanchored, so a
            // pattern may match later in the line. For example, ">gi|123|gb|X01|LOC" yields gi
            // number 123, GenBank, DNA, accession X01 and locus LOC.
            if (matcher.find(1)) { 
                if (matcher.group(prefixCaptureGroups) != null ) {
                    info.properties.put("gi number", matcher.group(prefixCaptureGroups));
                }
                info.properties.put("Database name", databaseId[0]);
                info.format = format[i];
                String fields[] = databaseId[2].split(";");
                // Pairs each database capture group with the field name at the same position in
                // the ";"-separated list.
                for (int j = 0; j < matcher.groupCount() - prefixCaptureGroups; j++) {
                    info.properties.put(fields[j], matcher.group(j + prefixCaptureGroups + 1));
                }
                
                return info;
            }
        }
        
        //cannot parse the fasta header, thus write the whole to one field
        String regex = giPrefix + "(.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(defline);

        // The "(.*)" pattern can match empty text, so this finds a match whenever the line has at
        // least one character.
        if (matcher.find(1)) {
            if (matcher.group(prefixCaptureGroups) != null ) {
                info.properties.put("gi number", matcher.group(prefixCaptureGroups));
            }
            info.properties.put("identifier", matcher.group(prefixCaptureGroups + 1));
        }

        return info;
    }

    /**
     * Joins all lines with no separator. For example, the lines "acg t-" and "*u" become "ACGTU".
     */
    public static String preprocess(MolInputStream inputStream) throws IOException {
        String line = null;
        StringBuffer input = new StringBuffer();
        while ((line = inputStream.readLine()) != null) {
            line = line.toUpperCase();
            // Keeps only the listed letters, so digits, spaces, gaps, '*' and J are dropped.
            line = line.replaceAll("[^ABCDEFGHIKLMNOPQRSTUVWXYZ]","");
            input.append(line);
        }
        return input.toString();
    }
}
