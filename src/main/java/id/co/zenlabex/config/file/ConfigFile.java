package id.co.zenlabex.config.file;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A config read from a file:// URL; the path is taken relative to the working directory.
 */
public class ConfigFile extends Config {

    static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]*)\\}");

    protected File file;

    public ConfigFile(ConfigFactory.Loader loader, String path) throws Exception {
        this(loader, path, null);
    }

    /**
     * Each ${key} whose key props hold stands for its value; any other ${...} is left for the
     * mapping scripts.
     */
    public ConfigFile(ConfigFactory.Loader loader, String path, Properties props) throws Exception {
        super(loader, null, path);
        file = new File(path);
        // Read and written back as ISO-8859-1, so every byte stays as it was for the parser,
        // which takes the encoding from the XML declaration.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (props != null) {
            Matcher m = PROPERTY.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = props.getProperty(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
            }
            m.appendTail(sb);
            text = sb.toString();
        }
        element = new SAXBuilder().build(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))).getRootElement();
    }

    public ConfigFile(Config owner, Element element, String url) {
        super(owner, element, url);
        file = ((ConfigFile) owner).file;
    }

    @Override
    public long getTimestamp() {
        return file.lastModified();
    }
}
