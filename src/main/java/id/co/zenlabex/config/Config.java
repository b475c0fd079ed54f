package id.co.zenlabex.config;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.xpath.XPath;

/**
 * A node of a loaded configuration document. Values are read by XPath relative to the node, and
 * absolute paths reach the whole document from any node. The concrete class
 * decides where the document comes from and when its source changed.
 */
public abstract class Config {

    /**
     * Shared by a root config and every config created under it; ConfigFactory reads its
     * timestamp and last use.
     */
    protected ConfigFactory.Loader loader;
    protected Element element;
    protected String url;
    protected boolean valid = true;

    protected Config(ConfigFactory.Loader loader, Element element, String url) {
        this.loader = loader;
        this.element = element;
        this.url = url;
    }

    /**
     * A child shares its owner's loader, so reload and params apply to the whole document.
     */
    protected Config(Config owner, Element element, String url) {
        this(owner.loader, element, url);
    }

    /**
     * Time the source was last changed, compared with the time it was loaded to decide a reload.
     */
    public abstract long getTimestamp();

    protected Object select(String xpath) {
        try {
            return XPath.newInstance(xpath).selectSingleNode(element);
        } catch (Exception ex) {
            throw new RuntimeException("XPath [" + xpath + "] on [" + getPath() + "] " + ex.getMessage(), ex);
        }
    }

    public String getStringValue(String xpath) {
        Object o = select(xpath);
        if (o instanceof Element) {
            return ((Element) o).getValue();
        } else if (o instanceof Attribute) {
            return ((Attribute) o).getValue();
        } else if (o instanceof Text) {
            return ((Text) o).getText();
        }
        return o != null ? o.toString() : null;
    }

    public String getStringValue(String xpath, String defaultValue) {
        String v = getStringValue(xpath);
        return v != null ? v : defaultValue;
    }

    /**
     * Null when the path selects nothing, so callers can tell an absent setting from "false".
     */
    public Boolean getBooleanValue(String xpath) {
        String v = getStringValue(xpath);
        return v != null ? Boolean.valueOf(v.trim()) : null;
    }

    public boolean getBooleanValue(String xpath, boolean defaultValue) {
        Boolean v = getBooleanValue(xpath);
        return v != null ? v : defaultValue;
    }

    public List<Config> getList(String xpath) {
        List<Config> lc = new ArrayList<Config>();
        try {
            for (Object o : XPath.newInstance(xpath).selectNodes(element)) {
                if (o instanceof Element) {
                    lc.add(loader.createConfig(this, (Element) o, url));
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("XPath [" + xpath + "] on [" + getPath() + "] " + ex.getMessage(), ex);
        }
        return lc;
    }

    /**
     * The first element the path selects, or null.
     */
    public Config getConfig(String xpath) throws Exception {
        Object o = select(xpath);
        return o instanceof Element ? loader.createConfig(this, (Element) o, url) : null;
    }

    /**
     * Element names from the document root down; an element with an id is written as name(id=X),
     * which RepeatCodex reads back from "!codex".
     */
    public String getPath() {
        StringBuilder sb = new StringBuilder();
        for (Element e = element; e != null; e = e.getParentElement()) {
            String id = e.getAttributeValue("id");
            sb.insert(0, "/" + e.getName() + (id != null ? "(id=" + id + ")" : ""));
        }
        return sb.toString();
    }

    public String getUrl() {
        return url;
    }

    public Config getRoot() {
        return loader.getRoot();
    }

    public Object getContext() {
        return loader.context;
    }

    public ConfigFactory.Loader getLoader() {
        return loader;
    }

    public void used() {
        loader.lastUsed = System.currentTimeMillis();
    }

    /**
     * Only marks this config invalid; ConfigFactory drops it from its cache itself.
     */
    public void destroy() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }
}
