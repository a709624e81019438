/*
 * A stand-in for the legacy platform class android.net.http.AndroidHttpClient, which android-all
 * (the build's Android API) no longer has; written from its caller (P2PDev's wake-up POST) with
 * the one static method it calls. It gives the entity's content stream, unzipped through a
 * GZIPInputStream when the entity's Content-Encoding says gzip.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        if (content == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }
}
