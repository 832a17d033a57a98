/*
 * Reads the EmailMetaDomain block of a JSON data file into a subject, sender fields and to/cc/bcc
 * recipient lists, and can build a data file that has that block when it is absent.
 * materializeDataPath returns the given path when the block is present; otherwise it builds the
 * block from an inline 'metadata' object or from a segment XML picked by a top-level 'id', and
 * writes the whole JSON to a temp file. fromDataJson throws when the block is missing, so passing
 * it the path returned by materializeDataPath gives it a file that has the block. Built blocks use
 * the same snake_case keys and email/name recipient keys that the constructor binds.
 */
package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Typed view of data.json EmailMetaDomain block
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailMetaDomain {
    private static final Logger logger = LoggerFactory.getLogger(EmailMetaDomain.class);
    private final String subject;
    private final String senderEmail;
    private final String senderName;
    private final List<Recipient> to;
    private final List<Recipient> cc;
    private final List<Recipient> bcc;

    /**
     * Jackson binds the block through this constructor; null or absent values become "" or an
     * empty list, so the getters never return null.
     */
    @JsonCreator
    public EmailMetaDomain(
            @JsonProperty(value = "subject") String subject,
            @JsonProperty(value = "sender_email") String senderEmail,
            @JsonProperty(value = "sender_name") String senderName,
            @JsonProperty(value = "to") List<Recipient> to,
            @JsonProperty(value = "cc") List<Recipient> cc,
            @JsonProperty(value = "bcc") List<Recipient> bcc) {
        this.subject = subject != null ? subject : "";
        this.senderEmail = senderEmail != null ? senderEmail : "";
        this.senderName = senderName != null ? senderName : "";
        this.to = to != null ? to : Collections.emptyList();
        this.cc = cc != null ? cc : Collections.emptyList();
        this.bcc = bcc != null ? bcc : Collections.emptyList();
    }

    /**
     * A missing key and an explicit JSON null both raise IllegalArgumentException; unknown keys
     * inside the block are ignored because of the class-level annotation.
     */
    public static EmailMetaDomain fromDataJson(Path dataPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(Files.newBufferedReader(dataPath));
        JsonNode section = root.get("EmailMetaDomain");
        if (section == null || section.isNull()) {
            throw new IllegalArgumentException("data.json missing required top-level key 'EmailMetaDomain'");
        }
        return mapper.treeToValue(section, EmailMetaDomain.class);
    }

    /**
     * Returns a path to a data.json that contains a top-level 'EmailMetaDomain'.
     * Hard contract: caller must supply sufficient info in data.json.
     * Supported shapes when 'EmailMetaDomain' is missing:
     *  - Provide inline 'metadata' from which we synthesize 'EmailMetaDomain' and write to a temp file.
     *  - Provide a top-level 'id' that selects a segment in segments1/EmailMetaSegment-1.xml.
     */
    public static Path materializeDataPath(Path dataPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(Files.newBufferedReader(dataPath));
        // A present, non-null block means no rewriting and no temp file: the caller gets the
        // original path back.
        if (root.has("EmailMetaDomain") && !root.get("EmailMetaDomain").isNull()) {
            return dataPath;
        }
        // Inline 'metadata' shape: synthesize EmailMetaDomain
        JsonNode md = root.get("metadata");
        // Only an object counts here; a 'metadata' that is a string or array falls through to the
        // 'id' lookup.
        if (md != null && !md.isNull() && md.isObject()) {
            ObjectNode emd = buildEmailMetaFromMetadata(md, mapper);
            logger.info("EmailMetaDomain materialized from inline 'metadata': subject={}", emd.path("subject").asText());
            ((ObjectNode) root).set("EmailMetaDomain", emd);
            // The temp file holds the full original root plus the added block, so other top-level
            // keys survive; the input file itself is not modified.
            Path temp = Files.createTempFile("gritmold-msg-data-", ".json");
            mapper.writeValue(temp.toFile(), root);
            return temp;
        }

        // Segment-ref shape: top-level 'id' selects a segment in segments1/EmailMetaSegment-1.xml
        JsonNode idNode = root.get("id");
        if (idNode != null && !idNode.isNull()) {
            // asText turns a numeric id into its text, so "id": 7 is matched against the segment
            // id "7".
            String segmentId = idNode.asText();
            // The set directory is the data file's grandparent: for sets/a/data/data.json it is
            // sets/a, and the segment file is looked up at
            // sets/a/segments1/EmailMetaSegment-1.xml. A path with no parent or no grandparent
            // yields null and the method throws.
            Path setDir = dataPath.getParent() != null ? dataPath.getParent().getParent() : null;
            if (setDir == null) {
                throw new IllegalArgumentException("Cannot resolve segments1/ relative to data file: " + dataPath);
            }
            // Segment XMLs are named EmailMetaSegment-1.xml; the grRoot attribute
            // inside the file, not the filename, picks the segment.
            Path segFile = setDir.resolve("segments1").resolve("EmailMetaSegment-1.xml");
            if (!Files.exists(segFile)) {
                throw new IllegalArgumentException("data.json missing 'EmailMetaDomain' and segment XML not found at: " + segFile);
            }
            ObjectNode emd = buildEmailMetaFromSegment(segFile, segmentId, mapper);
            logger.info("EmailMetaDomain materialized from segment XML: file={}, id={}, subject={}", segFile, segmentId, emd.path("subject").asText());
            ((ObjectNode) root).set("EmailMetaDomain", emd);
            Path temp = Files.createTempFile("gritmold-msg-data-", ".json");
            mapper.writeValue(temp.toFile(), root);
            return temp;
        }

        // Reached only when there is no usable block, no object 'metadata' and no non-null 'id'.
        throw new IllegalArgumentException("data.json missing 'EmailMetaDomain', no 'metadata' block, and no top-level 'id' for segment lookup: " + dataPath);
    }

    /**
     * path() returns a missing node for absent keys, so any absent field falls back to "". For
     * example, metadata with only from.address set gives that address as sender_email, "" as
     * sender_name and subject, and empty to/cc/bcc arrays.
     */
    private static ObjectNode buildEmailMetaFromMetadata(JsonNode md, ObjectMapper mapper) {
        ObjectNode emd = mapper.createObjectNode();
        JsonNode from = md.path("from");
        JsonNode to = md.path("to");
        JsonNode cc = md.path("cc");
        JsonNode bcc = md.path("bcc");
        emd.put("subject", md.path("subject").asText(""));
        emd.put("sender_email", from.path("address").asText(""));
        emd.put("sender_name", from.path("name").asText(""));
        emd.set("to", remapRecipientList(to, mapper));
        emd.set("cc", remapRecipientList(cc, mapper));
        emd.set("bcc", remapRecipientList(bcc, mapper));
        return emd;
    }

    /**
     * Rewrites each recipient into the {email, name} shape that Recipient binds. A non-array input
     * gives an empty array, and entries that are not objects are skipped. email takes 'address' if
     * present, else 'email', else "".
     */
    private static JsonNode remapRecipientList(JsonNode list, ObjectMapper mapper) {
        if (list == null || !list.isArray()) return mapper.createArrayNode();
        ArrayNode arr = mapper.createArrayNode();
        for (JsonNode r : list) {
            if (!r.isObject()) continue;
            ObjectNode rec = mapper.createObjectNode();
            rec.put("email", r.path("address").asText(r.path("email").asText("")));
            rec.put("name", r.path("name").asText(""));
            arr.add(rec);
        }
        return arr;
    }

    /**
     * Scans every <segment> element at any depth, in document order, and returns the first whose
     * resolved id equals segmentId, so a duplicate id later in the file is never used. Each id
     * seen is collected for the error message. Parser configuration and SAX errors are rethrown as
     * IOException.
     */
    private static ObjectNode buildEmailMetaFromSegment(Path segFile, String segmentId, ObjectMapper mapper) throws IOException {
        try {
            // XXE hardening: disable external entities and DTD
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setExpandEntityReferences(false);
            DocumentBuilder db = f.newDocumentBuilder();
            Document doc = db.parse(segFile.toFile());
            NodeList segs = doc.getElementsByTagName("segment");
            List<String> ids = new ArrayList<>(segs.getLength());
            for (int i = 0; i < segs.getLength(); i++) {
                Element seg = (Element) segs.item(i);
                Map<String, String> attrs = readSegmentAttrs(seg);
                // grRoot picks the segment; falls back to the 'id' attribute entry,
                // then to the element's @id.
                String segId = attrs.getOrDefault("grRoot", attrs.getOrDefault("id", seg.getAttribute("id")));
                // Added before the match test so the error message lists every id seen up to the
                // point of failure.
                ids.add(segId);
                if (!segmentId.equals(segId)) {
                    continue;
                }
                ObjectNode emd = mapper.createObjectNode();
                // Attribute entries missing from the segment become "" in the built block.
                emd.put("subject", attrs.getOrDefault("subject", ""));
                emd.put("sender_email", attrs.getOrDefault("sender_email", ""));
                emd.put("sender_name", attrs.getOrDefault("sender_name", ""));
                // The to/cc/bcc attribute text must already be a JSON array of objects with
                // email/name keys; unlike the inline 'metadata' path, no 'address' remapping
                // happens here.
                emd.set("to", parseJsonList(attrs.get("to"), mapper));
                emd.set("cc", parseJsonList(attrs.get("cc"), mapper));
                emd.set("bcc", parseJsonList(attrs.get("bcc"), mapper));
                return emd;
            }
            // No segment matched; the message includes the ids found, to help diagnose a wrong
            // 'id' in the data file.
            throw new IllegalArgumentException("No <segment> matched id=" + segmentId + " in " + segFile + " (available ids: " + ids + ")");
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Failed to parse segment XML: " + segFile, e);
        }
    }

    /**
     * getElementsByTagName includes nested <attribute> elements, not just direct children. A
     * repeated name keeps the last value, and text is trimmed.
     */
    private static Map<String, String> readSegmentAttrs(Element seg) {
        Map<String, String> out = new HashMap<>();
        NodeList attrs = seg.getElementsByTagName("attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element a = (Element) attrs.item(i);
            out.put(a.getAttribute("name"), a.getTextContent().trim());
        }
        return out;
    }

    /**
     * Null, blank, unparseable or non-array text all yield an empty array, so a malformed
     * recipient list never fails the lookup.
     */
    private static JsonNode parseJsonList(String json, ObjectMapper mapper) {
        if (json == null || json.trim().isEmpty()) return mapper.createArrayNode();
        try {
            JsonNode n = mapper.readTree(json);
            return n.isArray() ? n : mapper.createArrayNode();
        } catch (Exception e) {
            return mapper.createArrayNode();
        }
    }

    public String getSubject() {
        return subject;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getSenderName() {
        return senderName;
    }

    /**
     * Each list getter returns a new ArrayList, so callers may modify the result without affecting
     * this object.
     */
    public List<Recipient> getTo() {
        return new ArrayList<>(to);
    }

    public List<Recipient> getCc() {
        return new ArrayList<>(cc);
    }

    public List<Recipient> getBcc() {
        return new ArrayList<>(bcc);
    }
}
