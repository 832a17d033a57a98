package com.evnetia.gritmold.core.model;

import com.a.b.a.k;
import com.a.b.a.s;
import com.a.b.a.z;
import com.a.b.c.m.a;
import com.a.b.c.m.u;
import com.a.b.c.p_2;
import com.a.b.c.x;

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
@s(b = true)
public class EmailMetaDomain {
    private static final Logger logger = LoggerFactory.getLogger(EmailMetaDomain.class);
    private final String subject;
    private final String senderEmail;
    private final String senderName;
    private final List<Recipient> to;
    private final List<Recipient> cc;
    private final List<Recipient> bcc;

    @k
    public EmailMetaDomain(
            @z(a = "subject") String subject,
            @z(a = "sender_email") String senderEmail,
            @z(a = "sender_name") String senderName,
            @z(a = "to") List<Recipient> to,
            @z(a = "cc") List<Recipient> cc,
            @z(a = "bcc") List<Recipient> bcc) {
        // Null strings become "" and null lists become empty lists, so the getters never return
        // null.
        this.subject = subject != null ? subject : "";
        this.senderEmail = senderEmail != null ? senderEmail : "";
        this.senderName = senderName != null ? senderName : "";
        this.to = to != null ? to : Collections.emptyList();
        this.cc = cc != null ? cc : Collections.emptyList();
        this.bcc = bcc != null ? bcc : Collections.emptyList();
    }

    /**
     * Binds only the 'EmailMetaDomain' section and throws IllegalArgumentException when it is
     * missing or rejected. Files in the other shapes must pass through materializeDataPath first.
     */
    public static EmailMetaDomain fromDataJson(Path dataPath) throws IOException {
        x mapper = new x();
        p_2 root = mapper.b(Files.newBufferedReader(dataPath));
        p_2 section = root.d("EmailMetaDomain");
        if (section == null || section.A()) {
            throw new IllegalArgumentException("data.json missing required top-level key 'EmailMetaDomain'");
        }
        return mapper.a(section, EmailMetaDomain.class);
    }

    /**
     * Returns a path to a data.json that contains a top-level 'EmailMetaDomain'.
     * Hard contract: caller must supply sufficient info in data.json.
     * Supported shapes when 'EmailMetaDomain' is missing:
     *  - Provide inline 'metadata' from which we synthesize 'EmailMetaDomain' and write to a temp file.
     *  - Provide a top-level 'id' that selects a segment in segments1/EmailMetaSegment-1.xml.
     */
    public static Path materializeDataPath(Path dataPath) throws IOException {
        x mapper = new x();
        p_2 root = mapper.b(Files.newBufferedReader(dataPath));
        // An existing section wins: the original path comes back and no temp file is written.
        if (root.j("EmailMetaDomain") && !root.d("EmailMetaDomain").A()) {
            return dataPath;
        }
        // Inline 'metadata' shape: synthesize EmailMetaDomain
        p_2 md = root.d("metadata");
        // The 'metadata' shape is tried before the 'id' shape, so a file with both uses
        // 'metadata'.
        if (md != null && !md.A() && md.h()) {
            u emd = buildEmailMetaFromMetadata(md, mapper);
            logger.info("EmailMetaDomain materialized from inline 'metadata': subject={}", emd.e("subject").Q());
            ((u) root).a("EmailMetaDomain", emd);
            // Each call writes a new temp file holding the whole original document plus the new
            // section. Nothing here deletes it.
            Path temp = Files.createTempFile("gritmold-msg-data-", ".json");
            mapper.a(temp.toFile(), (u) root);
            return temp;
        }

        // Segment-ref shape: top-level 'id' selects a segment in segments1/EmailMetaSegment-1.xml
        p_2 idNode = root.d("id");
        if (idNode != null && !idNode.A()) {
            // Compared by exact, case-sensitive string equality against each segment id.
            String segmentId = idNode.Q();
            // The set directory is the data file's grandparent. For example,
            // sets/alpha/inputs/data.json reads sets/alpha/segments1/EmailMetaSegment-1.xml. A
            // bare file name or a file one level deep has no grandparent and throws.
            Path mySetDir = dataPath.getParent() != null ? dataPath.getParent().getParent() : null;
            if (mySetDir == null) {
                throw new IllegalArgumentException("Cannot resolve segments1/ relative to data file: " + dataPath);
            }
            // Segment XMLs are named EmailMetaSegment-1.xml; the grRoot attribute
            // inside the file, not the filename, picks the segment.
            Path segFile = mySetDir.resolve("segments1").resolve("EmailMetaSegment-1.xml");
            if (!Files.exists(segFile)) {
                throw new IllegalArgumentException("data.json missing 'EmailMetaDomain' and segment XML not found at: " + segFile);
            }
            u emd = buildEmailMetaFromSegment(segFile, segmentId, mapper);
            logger.info("EmailMetaDomain materialized from segment XML: file={}, id={}, subject={}", segFile, segmentId, emd.e("subject").Q());
            ((u) root).a("EmailMetaDomain", emd);
            Path temp = Files.createTempFile("gritmold-msg-data-", ".json");
            mapper.a(temp.toFile(), (u) root);
            return temp;
        }

        throw new IllegalArgumentException("data.json missing 'EmailMetaDomain', no 'metadata' block, and no top-level 'id' for segment lookup: " + dataPath);
    }

    private static u buildEmailMetaFromMetadata(p_2 md, x mapper) {
        u emd = mapper.I();
        p_2 from = md.e("from");
        p_2 to = md.e("to");
        p_2 cc = md.e("cc");
        p_2 bcc = md.e("bcc");
        emd.a("subject", md.e("subject").g(""));
        // Renames the metadata keys from.address and from.name to the sender_email and sender_name
        // keys that the constructor binds.
        emd.a("sender_email", from.e("address").g(""));
        emd.a("sender_name", from.e("name").g(""));
        emd.a("to", remapRecipientList(to, mapper));
        emd.a("cc", remapRecipientList(cc, mapper));
        emd.a("bcc", remapRecipientList(bcc, mapper));
        return emd;
    }

    /**
     * Builds the email/name objects that Recipient binds. Entries that fail the check at the top
     * of the loop are dropped rather than rejected.
     */
    private static p_2 remapRecipientList(p_2 list, x mapper) {
        if (list == null || !list.g()) return mapper.J();
        a arr = mapper.J();
        for (p_2 r : list) {
            if (!r.h()) continue;
            u rec = mapper.I();
            rec.a("email", r.e("address").g(r.e("email").g("")));
            rec.a("name", r.e("name").g(""));
            arr.a(rec);
        }
        return arr;
    }

    private static u buildEmailMetaFromSegment(Path segFile, String segmentId, x mapper) throws IOException {
        try {
            // XXE hardening: disable external entities and DTD
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setExpandEntityReferences(false);
            DocumentBuilder db = f.newDocumentBuilder();
            Document doc = db.parse(segFile.toFile());
            // Lists every <segment> in document order, nested ones included. The first match
            // returns, so a later duplicate id is never reached.
            NodeList segs = doc.getElementsByTagName("segment");
            java.util.List<String> ids = new java.util.ArrayList<>(segs.getLength());
            for (int i = 0; i < segs.getLength(); i++) {
                Element seg = (Element) segs.item(i);
                Map<String, String> attrs = readSegmentAttrs(seg);
                // grRoot picks the segment; falls back to the 'id' attribute entry,
                // then to the element's @id.
                String segId = attrs.getOrDefault("grRoot", attrs.getOrDefault("id", seg.getAttribute("id")));
                // Recorded before the match test, so a failed lookup lists every id found in the
                // file.
                ids.add(segId);
                if (!segmentId.equals(segId)) {
                    continue;
                }
                u emd = mapper.I();
                emd.a("subject", attrs.getOrDefault("subject", ""));
                emd.a("sender_email", attrs.getOrDefault("sender_email", ""));
                emd.a("sender_name", attrs.getOrDefault("sender_name", ""));
                emd.a("to", parseJsonList(attrs.get("to"), mapper));
                emd.a("cc", parseJsonList(attrs.get("cc"), mapper));
                emd.a("bcc", parseJsonList(attrs.get("bcc"), mapper));
                return emd;
            }
            throw new IllegalArgumentException("No <segment> matched id=" + segmentId + " in " + segFile + " (available ids: " + ids + ")");
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup and malformed XML are rethrown as IOException. The no-match
            // IllegalArgumentException is not caught and passes through.
            throw new IOException("Failed to parse segment XML: " + segFile, e);
        }
    }

    /**
     * Searches all descendants, so the <attribute> elements of a nested segment are included too.
     * Values are trimmed, and a repeated name keeps the last value.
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
     * Never throws: blank text, parse errors and non-list results all take the same fallback.
     */
    private static p_2 parseJsonList(String json, x mapper) {
        if (json == null || json.trim().isEmpty()) return mapper.J();
        try {
            p_2 n = mapper.b(json);
            return n.g() ? n : mapper.J();
        } catch (Exception e) {
            return mapper.J();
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
     * Returns copies so callers cannot change this instance's lists.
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
