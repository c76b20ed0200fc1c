/*
 * Hands out label graphics per configuration through a static Guava loading cache capped at 1000
 * entries, so equal configurations reuse one instance. When the flag is set, the cache is skipped
 * and each call builds a new CachableTeXGraphics.
 */
package beldetia.marvin.paint.internal.texgraphics;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

public final class TeXGraphicsFactory {

    public static final int MAXIMUM_CACHE_SIZE = 1000;

    private static boolean disable_cacheing = false;

    private static LoadingCache<TeXGraphicsConfiguration, TeXGraphics> cache = buildCacheWithSize(MAXIMUM_CACHE_SIZE);

    /**
     * Synchronized on the class, so lookups and loads happen one at a time.
     */
    public synchronized static TeXGraphics getTeXGraphics(TeXGraphicsConfiguration config) {
        if (disable_cacheing) {
            return createGraphics(config);
        }
        try {
            TeXGraphics tg = cache.get(config);
            return tg;
        } catch (ExecutionException e) {
            // A loader failure is printed and reported to the caller as null.
            e.printStackTrace();
            return null;
        }
    }

    private static LoadingCache<TeXGraphicsConfiguration, TeXGraphics> buildCacheWithSize(int maxCacheSize) {
        // maximumSize evicts entries past the limit, and an evicted configuration is rebuilt on
        // its next request.
        return CacheBuilder.newBuilder().maximumSize(maxCacheSize).build(new CacheLoader<TeXGraphicsConfiguration, TeXGraphics>() {
            @Override
            public TeXGraphics load(TeXGraphicsConfiguration key) {
                return TeXGraphicsFactory.createGraphics(key);
            }
        });
    }

    private static TeXGraphics createGraphics(TeXGraphicsConfiguration config) {
        return new CachableTeXGraphics(config);
    }

}
