/*
 * Reuses Apache HttpClient's POST request, which can carry a body entity, but reports PATCH as its
 * method, so the request line goes out as PATCH.
 */
package http;

import org.apache.http.client.methods.HttpPost;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class HttpPatch extends HttpPost {

    public static final Companion Companion = new Companion(null);

    public HttpPatch(String str) {
        super(str);
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
