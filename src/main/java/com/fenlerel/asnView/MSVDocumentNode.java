package com.fenlerel.asnView;

/**
 * A node of an article: a container (type 0) holding its children and its style, a run of text
 * (type 1) or a line break (type 2).
 */
public class MSVDocumentNode {
    private final MSVDocumentNode _parent;
    private final int _type;
    private final String _text;
    private final MSVStyle _style;
    private MSVDocumentNode _firstChild = null;
    private MSVDocumentNode _lastChild = null;
    private MSVDocumentNode _nextSibling = null;

    /**
     * Appends the new node to parent's children, when a parent is given.
     */
    public MSVDocumentNode(MSVDocumentNode parent, int type, String text, MSVStyle style) {
        _parent = parent;
        _type = type;
        _text = text;
        _style = style;
        if (parent != null) {
            if (parent._lastChild == null)
                parent._firstChild = this;
            else
                parent._lastChild._nextSibling = this;
            parent._lastChild = this;
        }
    }

    public int Type() {
        return _type;
    }

    public String Text() {
        return _text;
    }

    /**
     * Characters this node adds to the article's text: its text, 1 for a break, 0 for a container.
     */
    public int ContentLength() {
        if (_type == 1)
            return _text.length();
        return _type == 2 ? 1 : 0;
    }

    public MSVDocumentNode Parent() {
        return _parent;
    }

    public MSVStyle GetStyle() {
        return _style;
    }

    /**
     * Document order: first child, else next sibling, else the nearest ancestor's next sibling.
     */
    public MSVDocumentNode NextInFlow() {
        if (_firstChild != null)
            return _firstChild;
        for (MSVDocumentNode node = this; node != null; node = node._parent) {
            if (node._nextSibling != null)
                return node._nextSibling;
        }
        return null;
    }

    /**
     * Fills each bit of mask that style does not set yet from the nearest of this node and its
     * ancestors that sets it.
     */
    public void GetMergedStyle(MSVStyle style, int mask) {
        for (MSVDocumentNode node = this; node != null; node = node._parent) {
            MSVStyle s = node._style;
            if (s == null)
                continue;
            int bits = mask & s.mask & ~style.mask;
            if ((bits & 0x20) != 0)
                style.verticalAlign = s.verticalAlign;
            if ((bits & 0x40) != 0)
                style.fontStyle |= s.fontStyle & 2;
            if ((bits & 0x1000) != 0)
                style.fontStyle |= s.fontStyle & 4;
            style.mask |= bits;
        }
    }
}
