/*
 * Checks that JsonFieldParser.parseAll, SchemaParser.parseSchemas and ProtoWriter.writeString fail
 * on first use. The two parsers fail while their classes initialise, which surfaces as an
 * ExceptionInInitializerError wrapping an IllegalCharsetNameException, and writeString throws
 * UnsupportedEncodingException.
 */
package codec;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;
import java.nio.charset.IllegalCharsetNameException;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.payload.SchemaParser;

/**
 * Where the codecs stop while every hidden string is "": the charset names are hidden, so the schema parsers
 * cannot load (JsonFieldParser:17, SchemaParser:21) and no parsed schema, hence no encode or decode, is reached;
 * ProtoWriter.writeString stops at its hidden charset name too.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenStringsStopTest {

    /**
     * Runs the job and counts only an ExceptionInInitializerError caused by an illegal charset
     * name as a pass. A normal return fails, and any other exception propagates and fails the
     * test. A class whose static initialiser failed throws NoClassDefFoundError on later use, so
     * each parser can show this error only once per JVM.
     */
    private static void assertStopsAtHiddenCharset(Callable<?> job) throws Exception {
        try {
            job.call();
            fail("expected the job to stop");
        } catch (ExceptionInInitializerError e) {
            assertTrue(e.getCause() instanceof IllegalCharsetNameException);
        }
    }

    @Test
    public void schemaParsingAndStringWritingStopAtHiddenCharsetNames() throws Exception {
        // A schema for a Login message with a required uint32 id tagged 1 and an optional string
        // name tagged 2; it is never parsed, because the parser classes fail before reading it.
        final JSONObject raw = new JSONObject("{\"Login\":{\"required uint32 id\":1,\"optional string name\":2}}");

        assertStopsAtHiddenCharset(() -> JsonFieldParser.parseAll(raw));
        assertStopsAtHiddenCharset(() -> SchemaParser.parseSchemas(raw));

        try {
            // writeString declares the checked UnsupportedEncodingException, and catching it here
            // is the expected outcome.
            new ProtoWriter().writeString("name");
            fail("expected writeString to stop");
        } catch (UnsupportedEncodingException e) {
            // codec/ProtoWriter:109 asks for the charset named ""
        }
    }
}
