package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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
 * Domain object representing TIFF metadata from data.json.
 * Contains both raw metadata and baseline configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TiffMetaDomain {

    private static final Logger logger = LoggerFactory.getLogger(TiffMetaDomain.class);

    private static final List<String> STRING_FIELDS =
            Arrays.asList("title", "author", "subject", "compression", "photometric", "extension");
    private static final List<String> INTEGER_FIELDS =
            Arrays.asList("dpi", "bitDepth");

    private final String title;
    private final String author;
    private final String subject;
    private final Integer dpi;
    private final String compression;
    private final String photometric;
    private final Integer bitDepth;
    private final String extension;
    private final JsonNode baselineRaw;

    @JsonCreator
    public TiffMetaDomain(
            @JsonProperty(value = "title") String title,
            @JsonProperty(value = "author") String author,
            @JsonProperty(value = "subject") String subject,
            @JsonProperty(value = "dpi") Integer dpi,
            @JsonProperty(value = "compression") String compression,
            @JsonProperty(value = "photometric") String photometric,
            @JsonProperty(value = "bitDepth") Integer bitDepth,
            @JsonProperty(value = "extension") String extension,
            @JsonProperty(value = "baseline") JsonNode baselineRaw) {
        this.title = title != null ? title : "";
        this.author = author != null ? author : "";
        this.subject = subject != null ? subject : "";
        this.dpi = dpi;
        this.compression = compression;
        this.photometric = photometric;
        this.bitDepth = bitDepth;
        this.extension = extension;
        this.baselineRaw = baselineRaw;
    }

    /**
     * Creates an empty TiffMetaDomain with default values.
     */
    public static TiffMetaDomain empty() {
        return new TiffMetaDomain(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Loads TiffMetaDomain from data.json if present; otherwise returns empty.
     */
    public static TiffMetaDomain fromDataJson(Path dataJsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(Files.newBufferedReader(dataJsonPath));
        JsonNode meta = root.get("TiffMetaDomain");
        if (meta == null || meta.isNull()) {
            logger.info("No 'TiffMetaDomain' key found in data.json; using empty metadata");
            return empty();
        }
        return mapper.treeToValue(meta, TiffMetaDomain.class);
    }

    /**
     * Returns a path to a data.json carrying a {@code TiffMetaDomain} key when one
     * can be materialized from the available sources.
     *
     * <p>If the provided {@code dataJsonPath} already contains a non-empty
     * {@code TiffMetaDomain}, it is returned unchanged. Otherwise a discovery
     * chain (inline {@code metadata} section → segment XML keyed by the
     * top-level {@code id} field) constructs the envelope, and
     * a temp file with the envelope merged in is returned. The temp file is then
     * eligible for {@link #fromDataJson(Path)} to parse.
     *
     * <p>Resolution order, stopping at the first hit:
     * <ol>
     *   <li>{@code data.json} already contains non-empty {@code TiffMetaDomain} → return as-is.</li>
     *   <li>{@code data.json} contains an inline {@code metadata} object → copy the known
     *       fields (title, author, subject, dpi, compression, photometric, bitDepth,
     *       extension) and {@code baseline} into an envelope, write to temp file.</li>
     *   <li>Top-level {@code id} field present → look for a nearby
     *       {@code TiffMetaSegment-1.xml} and parse the {@code <segment>} whose
     *       {@code grRoot} or {@code id} matches the id → synthesize envelope, write to temp file.</li>
     *   <li>Nothing found → return the original path unchanged (empty TiffMetaDomain).</li>
     * </ol>
     *
     * <p>Ownership of the returned temp path (in the materialized case) is the caller's.
     */
    public static Path materializeDataPath(Path dataJsonPath) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(Files.newBufferedReader(dataJsonPath));

        // 0. Nothing to do if data.json already carries a non-empty TiffMetaDomain.
        JsonNode existing = root.get("TiffMetaDomain");
        if (root.has("TiffMetaDomain") && !existing.isNull() && !existing.isEmpty()) {
            return dataJsonPath;
        }

        ObjectNode envelope = null;
        JsonNode inlineMeta = null;

        // 1. Inline "metadata" section.
        JsonNode metaSection = root.get("metadata");
        if (metaSection != null && !metaSection.isNull() && metaSection.isObject()) {
            envelope = envelopeFromKeys(metaSection::has, metaSection::get, mapper);
            inlineMeta = metaSection.get("baseline");
            if (inlineMeta != null && inlineMeta.isObject()) {
                envelope.set("baseline", inlineMeta);
            }
            logger.info("TiffMetaDomain materialized from inline 'metadata'");
        }

        // 2. Segment XML keyed by top-level id.
        if (envelope == null) {
            JsonNode idNode = root.get("id");
            if (idNode != null && !idNode.isNull()) {
                Path segmentXml = resolveSegmentXml(dataJsonPath);
                if (segmentXml != null) {
                    try {
                        envelope = envelopeFromSegment(segmentXml, idNode.asText(), mapper);
                        logger.info("TiffMetaDomain materialized from segment XML: {}", segmentXml);
                    } catch (Exception e) {
                        logger.warn("Failed to read TIFF metadata from segment XML ({}), will proceed without embedded metadata: {}", segmentXml, e.getMessage());
                    }
                }
            }
        }

        if (envelope == null) {
            logger.info("No TIFF metadata source found (no 'TiffMetaDomain', 'metadata', or matching segment XML); proceeding without embedded metadata");
            return dataJsonPath;
        }

        // 3. Inject the envelope and persist to a temp file.
        ObjectNode rootNode = (ObjectNode) root;
        rootNode.set("TiffMetaDomain", envelope);

        Path tmp = Files.createTempFile("gritmold-tiff-data-", ".json");
        mapper.writeValue(tmp.toFile(), rootNode);
        return tmp;
    }

    private static Path resolveSegmentXml(Path dataJsonPath) {
        Path dir = dataJsonPath.getParent();
        if (dir == null) return null;

        List<Path> candidates = new ArrayList<>();
        candidates.add(dir.resolve("TiffMetaSegment-1.xml"));
        candidates.add(dir.resolve("config").resolve("TiffMetaSegment-1.xml"));

        Path grandParent = dir.getParent();
        if (grandParent != null) {
            candidates.add(grandParent.resolve("segments1").resolve("TiffMetaSegment-1.xml"));
            candidates.add(grandParent.resolve("config").resolve("TiffMetaSegment-1.xml"));
        }

        for (Path candidate : candidates) {
            if (Files.exists(candidate)) return candidate;
        }
        return null;
    }

    private static ObjectNode envelopeFromKeys(Function<String, Boolean> has,
                                              Function<String, JsonNode> get,
                                              ObjectMapper mapper) {
        ObjectNode out = mapper.createObjectNode();
        for (String f : STRING_FIELDS) {
            if (has.apply(f)) out.set(f, get.apply(f));
        }
        for (String f : INTEGER_FIELDS) {
            if (has.apply(f)) out.set(f, get.apply(f));
        }
        return out;
    }

    private static ObjectNode envelopeFromSegment(Path segmentXml,
                                                 String id,
                                                 ObjectMapper mapper) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            Document doc = b.parse(segmentXml.toFile());

            NodeList segments = doc.getElementsByTagName("segment");
            List<String> seenIds = new ArrayList<>(segments.getLength());
            for (int i = 0; i < segments.getLength(); i++) {
                Element el = (Element) segments.item(i);
                Map<String, String> attrs = readSegmentAttrs(el);
                String segmentId = attrs.getOrDefault("grRoot", attrs.getOrDefault("id", el.getAttribute("id")));
                seenIds.add(segmentId);
                if (id.equals(segmentId)) {
                    return envelopeFromKeys(
                            attrs::containsKey,
                            key -> INTEGER_FIELDS.contains(key)
                                    ? mapper.getNodeFactory().numberNode(parseIntOrZero(attrs.get(key)))
                                    : mapper.getNodeFactory().textNode(attrs.get(key)),
                            mapper);
                }
            }
            throw new IllegalArgumentException(
                    "No <segment> matched id=" + id + " in " + segmentXml + " (available ids: " + seenIds + ")");
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Failed to parse segment XML: " + segmentXml, e);
        }
    }

    private static Map<String, String> readSegmentAttrs(Element segment) {
        Map<String, String> attrs = new HashMap<>();
        NodeList children = segment.getElementsByTagName("attribute");
        for (int i = 0; i < children.getLength(); i++) {
            Element attr = (Element) children.item(i);
            attrs.put(attr.getAttribute("name"), attr.getTextContent().trim());
        }
        return attrs;
    }

    private static int parseIntOrZero(String s) {
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getSubject() { return subject; }
    public Integer getDpi() { return dpi; }
    public String getCompression() { return compression; }
    public String getPhotometric() { return photometric; }
    public Integer getBitDepth() { return bitDepth; }
    public String getExtension() { return extension; }

    /**
     * Gets the baseline configuration metadata parsed from JSON.
     *
     * @return TiffBaselineMetadata object with baseline configuration
     */
    public TiffBaselineMetadata getBaseline() {
        return new TiffBaselineMetadata(baselineRaw);
    }
}
