/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui;

import java.util.StringJoiner;

import javax.annotation.Nullable;

/** Where an element sits in its parent: offsets from the edges and a size. */
public class Anchor {
    @Nullable
    private Value<Integer> left, top, right, bottom, width, height;

    public void setLeft(@Nullable Value<Integer> left) {
        this.left = left;
    }

    public void setTop(@Nullable Value<Integer> top) {
        this.top = top;
    }

    public void setRight(@Nullable Value<Integer> right) {
        this.right = right;
    }

    public void setBottom(@Nullable Value<Integer> bottom) {
        this.bottom = bottom;
    }

    public void setWidth(@Nullable Value<Integer> width) {
        this.width = width;
    }

    public void setHeight(@Nullable Value<Integer> height) {
        this.height = height;
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(", ", "(", ")");
        if (left != null) out.add("Left: " + left);
        if (top != null) out.add("Top: " + top);
        if (right != null) out.add("Right: " + right);
        if (bottom != null) out.add("Bottom: " + bottom);
        if (width != null) out.add("Width: " + width);
        if (height != null) out.add("Height: " + height);
        return out.toString();
    }
}
