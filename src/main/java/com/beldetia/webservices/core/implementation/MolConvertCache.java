/*
 * Keeps recent conversion results in memory so they can be fetched later by a hash string.
 * saveConversion hashes the request's structure and parameters into a key, stores the converted
 * object with its format, and returns the hash. getConversion builds a key from that hash alone
 * and looks it up. Keys compare only by hash, which lets a lookup key without a request match a
 * stored one.
 */
package com.beldetia.webservices.core.implementation;

import com.beldetia.webservices.core.request.SimpleMolConvertRequest;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.concurrent.TimeUnit;

public class MolConvertCache {
    
    private MolConvertCache() {}
    
    /**
     * Holds at most 100 entries, and each entry is dropped an hour after its last access. This
     * class only uses put and getIfPresent, so the loader is not reached from here.
     */
    private static final LoadingCache<MolConvertCahceKey, MolConvertCacheValue> conversions = CacheBuilder.newBuilder()
            .maximumSize(100).expireAfterAccess(1, TimeUnit.HOURS).build(new CacheLoader<MolConvertCahceKey, MolConvertCacheValue>() {

                @Override
                public MolConvertCacheValue load(MolConvertCahceKey key) throws Exception {
                    return new MolConvertCacheValue(key.getRequest().getParameters(),key.getConverted());
                }
            });
    
    public static class MolConvertCahceKey {
        
        private final SimpleMolConvertRequest request;
        private final String hashString;
        private final Object converted;
        
        
        public MolConvertCahceKey(SimpleMolConvertRequest request, Object converted, String hashString) throws Exception {
            // A null hash means a new entry, whose hash is the SHA-1 hex of the structure, a space
            // and the parameter string. Lookups pass the hash in directly.
            if (hashString == null) {
                this.hashString = encryptText(request.getStructure() + " " + request.getParameters());
            } else {
                this.hashString = hashString;
            }
            this.request = request;
            this.converted = converted;
        }
        
        /**
         * Equality and hashCode depend only on hashString, so the request and the converted value
         * play no part in matching.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || obj.getClass()!=MolConvertCahceKey.class) {
                return false;
            } else {
                return hashString.equals(((MolConvertCahceKey)obj).hashString);
            }
        }
        
        @Override
        public int hashCode() {
            return hashString.hashCode();
        }
        
        public SimpleMolConvertRequest getRequest() {
            return request;
        }
        
        public String getHashString() {
            return hashString;
        }
        
        public Object getConverted() {
            return converted;
        }
        
        private static String encryptText(String identifier) throws Exception {
            String sha1 = "";
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(identifier.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
            return  sha1;
        }

        /**
         * Each byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest gives 40
         * characters.
         */
        private static String byteToHex(final byte[] hash) {
            Formatter formatter = new Formatter();
            for (byte b : hash) {
                formatter.format("%02x", b);
            }
            String result = formatter.toString();
            formatter.close();
            return result;
        }
        
    }
    
    public static class MolConvertCacheValue {
        
        private final String format;
        private final Object convertedValue;
        

        public MolConvertCacheValue(String format, Object convertedValue) {
            this.format = getFormat(format);
            this.convertedValue = convertedValue;

        }


        /**
         * Returns the first colon-separated part that is neither base64 nor contains zip, so
         * "mrv:base64" gives "mrv". A string without a colon is returned whole, and so is one in
         * which every part is excluded.
         */
        private static String getFormat(String formatBase) {
            if (formatBase.contains(":")) {
                String[] formatStrings = formatBase.split(":");
                for (String format : formatStrings) {
                    if (!format.equals("base64") && !format.contains("zip")) {
                        return format;
                    }
                }
            } 
            return formatBase;  
        }
        
        public String getFormat() {
            return format;
        }
        
        public Object getConvertedValue() {
            return convertedValue;
        }
        
        
    }
    
    /**
     * Returns the hash to pass later to getConversion; an identical request and format replaces
     * the earlier entry.
     */
    public static String saveConversion(SimpleMolConvertRequest request, Object converted) throws Exception {
        MolConvertCahceKey key = new MolConvertCahceKey(request, converted,null);
        conversions.put(key, new MolConvertCacheValue(request.getParameters(), converted));
        return key.getHashString();
    }
    
    /**
     * Returns null when the hash was never stored or its entry has expired or been evicted.
     */
    public static MolConvertCacheValue getConversion(String hashKey) throws Exception {
        MolConvertCahceKey key = new MolConvertCahceKey(null, null,hashKey);
        return conversions.getIfPresent(key);
    }
}
