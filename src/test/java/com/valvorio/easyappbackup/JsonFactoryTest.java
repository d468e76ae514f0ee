/*
 * Checks the JSON factory the Drive client reads and writes through, without Robolectric. It
 * covers parsing Drive model classes, writing request bodies both compact and pretty, and the
 * parser's and generator's token-level calls.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.Test;

import java.io.StringWriter;
import java.util.Arrays;

/** The project's JSON factory, which the Drive client reads and writes every request through. */
public class JsonFactoryTest {

    private final JsonFactory factory = new com.google.api.client.json.a.GsonFactory();

    @Test
    public void readsDriveAnswersAndWritesRequests() throws Exception {
        // Drive sends size and quota numbers as strings, and the factory must still fill the Long
        // fields, as 42 shows.
        FileList list = factory.fromString("{\"kind\":\"drive#fileList\",\"nextPageToken\":\"7\",\"files\":"
                + "[{\"id\":\"f1\",\"name\":\"Notes~1.2.txt\",\"parents\":[\"root\"],\"size\":\"42\"}]}", FileList.class);
        assertEquals("7", list.getNextPageToken());
        File file = list.getFiles().get(0);
        assertEquals("Notes~1.2.txt", file.getName());
        assertEquals(Arrays.asList("root"), file.getParents());
        assertEquals(Long.valueOf(42), file.getSize());
        About about = factory.fromString("{\"storageQuota\":{\"limit\":\"1000\",\"usage\":\"250\"}}", About.class);
        // Free space as limit minus usage: 1000 - 250 = 750.
        assertEquals(Long.valueOf(750), Long.valueOf(about.getStorageQuota().getLimit() - about.getStorageQuota().getUsage()));

        File request = new File().setName("a.apk").setParents(Arrays.asList("f1"));
        // Unset fields are left out of the body, so only name and parents appear, in that order.
        assertEquals("{\"name\":\"a.apk\",\"parents\":[\"f1\"]}", factory.toString(request));
        // Pretty output puts each field on its own line with a two-space indent.
        assertEquals("{\n  \"name\": \"a.apk\"\n}", factory.toPrettyString(new File().setName("a.apk")));
    }

    @Test
    public void parserTracksNamesSkipsContainersAndTypesNumbers() throws Exception {
        JsonParser parser = factory.createJsonParser("{\"skip\":{\"a\":[1,{\"b\":2}]},\"n\":1.5,\"m\":2,\"z\":null}");
        assertEquals(JsonToken.START_OBJECT, parser.nextToken());
        assertEquals(JsonToken.FIELD_NAME, parser.nextToken());
        assertEquals("skip", parser.getCurrentName());
        assertEquals(JsonToken.START_OBJECT, parser.nextToken());
        // Skips the whole nested value, including the inner array and object, and leaves the
        // parser on the object's closing END_OBJECT.
        parser.skipChildren();
        assertEquals(JsonToken.END_OBJECT, parser.getCurrentToken());
        // Steps to the field name n, so the next token is its value.
        parser.nextToken();
        assertEquals("n", parser.getCurrentName());
        assertEquals(JsonToken.VALUE_NUMBER_FLOAT, parser.nextToken());
        assertEquals(1.5, parser.getDoubleValue(), 0);
        parser.nextToken();
        // The second field's value is 2, which the parser types as an int rather than a float.
        assertEquals(JsonToken.VALUE_NUMBER_INT, parser.nextToken());
        assertEquals(2, parser.getIntValue());
        parser.nextToken();
        // z holds null, which comes back as its own token type.
        assertEquals(JsonToken.VALUE_NULL, parser.nextToken());
        assertEquals(JsonToken.END_OBJECT, parser.nextToken());
        // Once the top-level object has closed, the next call returns null to mark the end of
        // input.
        assertNull(parser.nextToken());
    }

    @Test
    public void generatorWritesEncodedNumbersAsTheyAre() throws Exception {
        StringWriter out = new StringWriter();
        JsonGenerator generator = factory.createJsonGenerator(out);
        generator.writeStartArray();
        // A number passed as a string is written exactly as given, so the trailing zero in 12.50
        // survives.
        generator.writeNumber("12.50");
        generator.writeNumber(3L);
        generator.writeBoolean(true);
        generator.writeNull();
        generator.writeEndArray();
        // Closing flushes the output into the writer before it is read.
        generator.close();
        assertEquals("[12.50,3,true,null]", out.toString());
    }
}
