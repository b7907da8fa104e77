/*
 * Checks where a barrier lands over two fixed-size children, solving once through the linear
 * system and once by direct resolution. layout(int, int) builds a fresh root for each call, so no
 * state carries between checks. The expected edges follow from the child margins and sizes: lefts
 * 10 and 50, rights 10+100=110 and 50+120=170, tops 10 and 40, bottoms 10+20=30 and 40+20=60.
 */
package android.support.constraint.solver.widgets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BarrierTest {
    private static final int LEFT = 0, RIGHT = 1, TOP = 2, BOTTOM = 3;

    /**
     * The child is pinned only by left and top margins, so its edges follow directly from x, y, w
     * and h.
     */
    private static ConstraintWidget child(ConstraintWidgetContainer root, int x, int y, int w, int h) {
        ConstraintWidget widget = new ConstraintWidget(w, h);
        widget.connect(ConstraintAnchor.Type.LEFT, root, ConstraintAnchor.Type.LEFT, x);
        widget.connect(ConstraintAnchor.Type.TOP, root, ConstraintAnchor.Type.TOP, y);
        root.add(widget);
        return widget;
    }

    /** Two children, left/top at (10, 10) and (50, 40), right/bottom at (110, 30) and (170, 60). */
    private static Barrier layout(int side, int optimization) {
        ConstraintWidgetContainer root = new ConstraintWidgetContainer(0, 0, 400, 400);
        Barrier barrier = new Barrier();
        barrier.setBarrierType(side);
        barrier.add(child(root, 10, 10, 100, 20));
        barrier.add(child(root, 50, 40, 120, 20));
        root.add(barrier);
        root.setOptimizationLevel(optimization);
        root.layout();
        return barrier;
    }

    @Test
    public void linearSystemPutsBarrierAtFarEdge() {
        assertEquals(10, layout(LEFT, Optimizer.OPTIMIZATION_NONE).getLeft());
        // For side 1 addToSolver makes mLeft equal to mRight, so getLeft() reports the right edge:
        // 170, the larger of 110 and 170.
        assertEquals(170, layout(RIGHT, Optimizer.OPTIMIZATION_NONE).getLeft());
        assertEquals(10, layout(TOP, Optimizer.OPTIMIZATION_NONE).getTop());
        assertEquals(60, layout(BOTTOM, Optimizer.OPTIMIZATION_NONE).getTop());
    }

    @Test
    public void directResolutionPutsBarrierAtFarEdge() {
        // analyze(int) returns early unless the parent passes the OPTIMIZATION_BARRIER check, so
        // both flags are needed here.
        int direct = Optimizer.OPTIMIZATION_DIRECT | Optimizer.OPTIMIZATION_BARRIER;
        assertResolved(layout(LEFT, direct).mLeft, 10);
        assertResolved(layout(RIGHT, direct).mRight, 170);
        assertResolved(layout(TOP, direct).mTop, 10);
        Barrier bottom = layout(BOTTOM, direct);
        assertResolved(bottom.mBottom, 60);
        // The other anchor of the axis takes the same position.
        assertResolved(bottom.mTop, 60);
        assertEquals(60, bottom.getTop());
    }

    private static void assertResolved(ConstraintAnchor anchor, int position) {
        ResolutionAnchor node = anchor.getResolutionNode();
        // The offset is compared with zero tolerance, so the resolved position must match exactly.
        assertEquals(ResolutionNode.RESOLVED, node.state);
        assertEquals(position, node.resolvedOffset, 0f);
    }
}
