/*
 * Installs the system proxy settings found by proxy-vole as the JVM-wide default ProxySelector and
 * redirects proxy-vole's own logging into java.util.logging under this class's logger. Setup never
 * propagates a RuntimeException or Error from detection; it logs them at WARNING, and in that case
 * the previous default selector stays installed.
 */
package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

// Installs the system proxy settings detected by proxy-vole as the default proxy selector.
class ProxyVoleWrapper {    
    
    static void setup() {
        try {
            // The log backend is installed before the search, so messages produced during
            // detection already reach the java.util.logging logger.
            com.github.markusbernhardt.proxy.util.Logger.setBackend(new ProxyVoleLogger());

            ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            ProxySelector proxySelector = proxySearch.getProxySelector();
            ProxySelector.setDefault(proxySelector);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Runtime exception while detecting proxies", e);
        } catch (Error e) {
            log.log(Level.WARNING, "Error while detecting proxies", e);
        }        
    }

    static class ProxyVoleLogger implements com.github.markusbernhardt.proxy.util.Logger.LogBackEnd {
        @Override
        public boolean isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel level) {
            // Level checks go through the same mapping as log, so enablement matches what would
            // actually be recorded.
            return log.isLoggable(julLevel(level));
        }

        @Override
        public void log(Class<?> c, com.github.markusbernhardt.proxy.util.Logger.LogLevel level, String message, Object... params) {
            LogRecord logRecord = new LogRecord(julLevel(level), message);
            logRecord.setSourceClassName(c.getName());
            logRecord.setParameters(params);
            // If several parameters are Throwables, the last one becomes the record's thrown
            // value.
            for (Object p : params) {
                if (p instanceof Throwable) {
                    logRecord.setThrown((Throwable) p);                    
                }
            }
            log.log(logRecord);
        }
        
        /**
         * INFO is lowered to CONFIG and TRACE/DEBUG to FINE/FINER, so proxy-vole's informational
         * output is hidden at default levels; any unmatched level falls back to WARNING.
         */
        private static Level julLevel(com.github.markusbernhardt.proxy.util.Logger.LogLevel l) {
            switch (l) {
                case ERROR: return Level.SEVERE;
                case WARNING: return Level.WARNING;
                case INFO: return Level.CONFIG;
                case TRACE: return Level.FINE;
                case DEBUG: return Level.FINER;
            }
            return Level.WARNING;
        }
    }

    private static final Logger log = LoggingUtil.getLogger(ProxyVoleWrapper.class);
}
