package net.ralmelor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A node of the status tree: a tag, ordered attributes, optional text and child elements.
 * Values are held as text; {@link #toString()} gives the element as well-formed XML.
 * Not synchronized: a tree is built and written by one thread.
 */
public final class XMLElement {
    private final String tag;
    private final String text;
    private final Map<String, String> attributes=new LinkedHashMap<>();
    private final List<XMLElement> children=new ArrayList<>();

    private XMLElement(final String tag, final String text) {
        this.tag=tag;
        this.text=text;
    }

    public static XMLElement createElement(final String tag) { return new XMLElement(tag, null); }

    /** @param text the element's text; null gives an empty element */
    public static XMLElement createElement(final String tag, final String text) { return new XMLElement(tag, text); }

    /**
     * An element describing a class: its name and the specification and implementation title and
     * version of its package, as far as they are known.
     */
    public static XMLElement getClassInfo(final Class<?> cls) {
        final XMLElement retel=createElement("classinfo");
        retel.setAttribute("name", cls.getName());
        // Without package info only the name is set. A null title or version removes that
        // attribute instead of writing it.
        final LocalPackage pkg=LocalPackage.getPackage(cls);
        if(pkg!=null) {
            retel.setAttribute("spectitle", pkg.getSpecificationTitle());
            retel.setAttribute("specversion", pkg.getSpecificationVersion());
            retel.setAttribute("impltitle", pkg.getImplementationTitle());
            retel.setAttribute("implversion", pkg.getImplementationVersion());
        }
        return retel;
    }

    /** Sets or replaces an attribute; a null value removes it. */
    public void setAttribute(final String name, final String value) {
        if(value==null) attributes.remove(name);
        else attributes.put(name, value);
    }

    /** The value is converted to text now, so a live counter shows its current value. */
    public void setAttribute(final String name, final Number value) { setAttribute(name, (value==null)?null:value.toString()); }

    /** Appends a child element; null is ignored. */
    public void appendChild(final XMLElement child) {
        if(child!=null) children.add(child);
    }

    /** @return the first descendant with this tag, searched depth-first in document order */
    public Optional<XMLElement> getFirstElementByTagName(final String name) {
        for(XMLElement child: children) {
            // Each child is checked before its own descendants, giving preorder. The element
            // itself is never matched.
            if(child.tag.equals(name)) return Optional.of(child);
            final Optional<XMLElement> found=child.getFirstElementByTagName(name);
            if(found.isPresent()) return found;
        }
        return Optional.empty();
    }

    /** @return the element and its descendants as XML text, without an XML declaration */
    @Override
    public String toString() {
        final StringBuilder sb=new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    private void appendTo(final StringBuilder sb) {
        // Tag and attribute names are written as given, without escaping; they must already be
        // valid XML names.
        sb.append('<').append(tag);
        attributes.forEach((name, value) -> {
            sb.append(' ').append(name).append("=\"");
            escape(sb, value, true);
            sb.append('"');
        });
        // An empty text counts as no text, so such an element is written self-closing.
        if(children.isEmpty() && (text==null || text.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // The text comes before all children, whatever order the parts were added in.
        if(text!=null) escape(sb, text, false);
        children.forEach(child -> child.appendTo(sb));
        sb.append("</").append(tag).append('>');
    }

    /** Escapes markup characters and leaves out characters XML 1.0 does not allow (including lone surrogates). */
    private static void escape(final StringBuilder sb, final String value, final boolean attribute) {
        // Walking by code point lets a surrogate pair pass as one character. A lone surrogate
        // fails the range test below and is dropped.
        for(int i=0; i<value.length(); ) {
            final int cp=value.codePointAt(i);
            i+=Character.charCount(cp);
            switch(cp) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                // Escaping '>' keeps "]]>" out of text content.
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                // whitespace in an attribute is kept as a character reference, else a parser normalizes it to a space
                case '\t': case '\n': case '\r':
                    // For example, a newline inside an attribute is written as "&#10;".
                    if(attribute) sb.append("&#").append(cp).append(';');
                    else sb.appendCodePoint(cp);
                    break;
                default:
                    // Other control characters, and U+FFFE and U+FFFF, are dropped. For example,
                    // 0x0B does not appear in the output.
                    if((cp>=0x20 && cp<=0xD7FF) || (cp>=0xE000 && cp<=0xFFFD) || cp>=0x10000) sb.appendCodePoint(cp);
            }
        }
    }
}
