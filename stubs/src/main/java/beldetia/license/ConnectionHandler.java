// STAND-IN: replaces the client of the vendor's licence server, which cannot be had.
// It connects to no address and always refuses: every request fails with an IOException.
package beldetia.license;

import java.io.IOException;

class ConnectionHandler {

    private String url;

    void setUrl(String url) {
        this.url = url;
    }

    String getServerResponse() throws IOException {
        throw new IOException("No licence server in this build; request to " + url + " refused.");
    }
}
