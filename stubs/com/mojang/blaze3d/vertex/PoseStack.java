// Stand-in for the game's PoseStack (host program): a stack of 2D translate-and-scale transforms.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    public void pushPose() { stack.push(new AffineTransform(stack.peek())); }

    public void popPose() { if (stack.size() > 1) stack.pop(); }

    public void translate(float x, float y, float z) { stack.peek().translate(x, y); }

    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }

    /** The current transform, for the graphics stand-in. */
    public AffineTransform last() { return stack.peek(); }
}
