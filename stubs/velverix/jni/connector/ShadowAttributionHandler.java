/*
 * Stand-in for the app's native library under Robolectric: it takes the calls that Java makes to
 * AttributionHandler's native methods and records what they are handed.
 */
package velverix.jni.connector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AttributionHandler.class)
public class ShadowAttributionHandler {
    /** Each call's channels, their values and what getAdvertiserIDData held then. */
    public static final List<Object[]> processed = new CopyOnWriteArrayList<Object[]>();
    /** Each call's arguments. */
    public static final List<Object[]> responses = new CopyOnWriteArrayList<Object[]>();

    @Implementation
    protected static void processUserAttribution(Object context, Object[] channelNames, Object[] channelValues) {
        processed.add(new Object[] {channelNames, channelValues, AttributionHandler.getAdvertiserIDData()});
    }

    @Implementation
    protected static void apiResponseUserAttribution(Object context, int responseCode, String response, String networkTag, int requestId) {
        responses.add(new Object[] {context, responseCode, response, networkTag, requestId});
    }
}
