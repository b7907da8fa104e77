/*
 * Barrier holds one side of its own box at the outermost matching side of its included children,
 * in two ways. addToSolver adds barrier rows to the LinearSystem. analyze(int) and resolve() do
 * the same work through resolution nodes. analyze fills mNodes and registers the barrier's node as
 * a dependent of each child node. resolve reads mNodes, so it only sees what the latest analyze
 * collected, and resetResolutionNodes empties the list. Both paths give the barrier zero
 * thickness, because the side opposite the barrier side gets the same value.
 */
package android.support.constraint.solver.widgets;

import android.support.constraint.solver.LinearSystem;
import android.support.constraint.solver.SolverVariable;

import java.util.ArrayList;

/**
 * Barrier over the children in mWidgets: mBarrierType picks one of four sides (0 to 3). The
 * barrier's anchor on that side is tied to every included child's anchor on the same side.
 */
public class Barrier extends Helper {
    /**
     * Per the switches in analyze and resolve, 0 is left, 1 right, 2 top and 3 bottom. Any other
     * value makes addToSolver stop once its own variables exist, and makes analyze and resolve
     * return without doing anything.
     */
    private int mBarrierType = 0;
    private ArrayList<ResolutionAnchor> mNodes = new ArrayList<>(4);
    /**
     * When false, a child takes part only if its allowedInBarrier() returns true. The same test
     * appears in addToSolver and in analyze.
     */
    private boolean mAllowsGoneWidget = true;

    /**
     * The side is stored without a range check. An out-of-range value shows up later as the early
     * returns described at mBarrierType.
     */
    public void setBarrierType(int side) {
        this.mBarrierType = side;
    }

    @Override
    public void addToSolver(LinearSystem system) {
        // Slot order mLeft, mRight, mTop, mBottom makes mListAnchors[mBarrierType] the same anchor
        // that the switches in analyze(int) and resolve() pick for each side. Reordering these
        // slots breaks that match.
        mListAnchors[0] = mLeft;
        mListAnchors[2] = mTop;
        mListAnchors[1] = mRight;
        mListAnchors[3] = mBottom;
        // Variables are made for all four own anchors before the range check, so even a barrier
        // with an invalid type has solver variables on every side.
        for (int i = 0; i < mListAnchors.length; i++) {
            mListAnchors[i].mSolverVariable = system.createObjectVariable(mListAnchors[i]);
        }
        if (mBarrierType < 0 || mBarrierType >= 4) {
            return;
        }
        ConstraintAnchor barrierAnchor = mListAnchors[mBarrierType];

        // Look for an included child that is stretched along the barrier's axis.
        boolean hasMatchConstraint = false;
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            // When mAllowsGoneWidget is true every child is included. Otherwise only children whose
            // allowedInBarrier() returns true are included.
            if (mAllowsGoneWidget || child.allowedInBarrier()) {
                // Left and right barriers test the horizontal behaviour and top and bottom
                // barriers test the vertical one. The first match ends the scan.
                if ((mBarrierType == 0 || mBarrierType == 1) && child.getHorizontalDimensionBehaviour() == DimensionBehaviour.MATCH_CONSTRAINT) {
                    hasMatchConstraint = true;
                    break;
                }
                if ((mBarrierType == 2 || mBarrierType == 3) && child.getVerticalDimensionBehaviour() == DimensionBehaviour.MATCH_CONSTRAINT) {
                    hasMatchConstraint = true;
                    break;
                }
            }
        }
        // A wrapping parent on the barrier's axis clears the flag. Example: a type 0 barrier with
        // a MATCH_CONSTRAINT child inside a WRAP_CONTENT-wide parent ends with false, so it is
        // also tied to the parent's right edge further down.
        boolean parentWraps = (mBarrierType == 0 || mBarrierType == 1)
                ? getParent().getHorizontalDimensionBehaviour() == DimensionBehaviour.WRAP_CONTENT
                : getParent().getVerticalDimensionBehaviour() == DimensionBehaviour.WRAP_CONTENT;
        if (parentWraps) {
            hasMatchConstraint = false;
        }

        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            if (mAllowsGoneWidget || child.allowedInBarrier()) {
                // The variable is stored back on the child's anchor, so later rows that name that
                // anchor use this same variable.
                SolverVariable variable = system.createObjectVariable(child.mListAnchors[mBarrierType]);
                child.mListAnchors[mBarrierType].mSolverVariable = variable;
                // Left and top use addLowerBarrier, and right and bottom use addGreaterBarrier,
                // matching resolve(), which takes the minimum for sides 0 and 2 and the maximum
                // for 1 and 3. hasMatchConstraint is passed to each call.
                if (mBarrierType == 0 || mBarrierType == 2) {
                    system.addLowerBarrier(barrierAnchor.mSolverVariable, variable, hasMatchConstraint);
                } else {
                    system.addGreaterBarrier(barrierAnchor.mSolverVariable, variable, hasMatchConstraint);
                }
            }
        }

        SolverVariable barrierVariable;
        ConstraintAnchor parentAnchor;
        // Each branch first fixes the opposite side equal to the barrier side at STRENGTH_FIXED.
        // If there is no match-constraint child, it then ties the barrier variable to the parent's
        // far edge at STRENGTH_EQUALITY. Example: type 1 ties mLeft, which already equals mRight,
        // to mParent.mLeft.
        if (mBarrierType == 0) {
            system.addEquality(mRight.mSolverVariable, mLeft.mSolverVariable, 0, SolverVariable.STRENGTH_FIXED);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mLeft.mSolverVariable;
            parentAnchor = mParent.mRight;
        } else if (mBarrierType == 1) {
            system.addEquality(mLeft.mSolverVariable, mRight.mSolverVariable, 0, SolverVariable.STRENGTH_FIXED);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mLeft.mSolverVariable;
            parentAnchor = mParent.mLeft;
        } else if (mBarrierType == 2) {
            system.addEquality(mBottom.mSolverVariable, mTop.mSolverVariable, 0, SolverVariable.STRENGTH_FIXED);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mTop.mSolverVariable;
            parentAnchor = mParent.mBottom;
        } else if (mBarrierType == 3) {
            system.addEquality(mTop.mSolverVariable, mBottom.mSolverVariable, 0, SolverVariable.STRENGTH_FIXED);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mTop.mSolverVariable;
            parentAnchor = mParent.mTop;
        } else {
            return;
        }
        system.addEquality(barrierVariable, parentAnchor.mSolverVariable, 0, SolverVariable.STRENGTH_EQUALITY);
    }

    /**
     * The new value is read at the next addToSolver or analyze call, not applied to rows or nodes
     * already built.
     */
    public void setAllowsGoneWidget(boolean includeAll) {
        this.mAllowsGoneWidget = includeAll;
    }

    /**
     * Returning true means a barrier that is itself a child of another barrier is included even
     * when that barrier filters its children.
     */
    @Override
    public boolean allowedInBarrier() {
        return true;
    }

    /**
     * mNodes is cleared along with the base reset, so a later resolve() does not walk child nodes
     * from an earlier pass.
     */
    @Override
    public void resetResolutionNodes() {
        super.resetResolutionNodes();
        mNodes.clear();
    }

    @Override
    public void analyze(int level) {
        // Runs only with a parent whose optimizeFor(Optimizer.OPTIMIZATION_BARRIER) check passes.
        if (mParent == null) {
            return;
        }
        if (!((ConstraintWidgetContainer) mParent).optimizeFor(Optimizer.OPTIMIZATION_BARRIER)) {
            return;
        }
        ConstraintAnchor anchor;
        switch (mBarrierType) {
            case 0:
                anchor = mLeft;
                break;
            case 1:
                anchor = mRight;
                break;
            case 2:
                anchor = mTop;
                break;
            case 3:
                anchor = mBottom;
                break;
            default:
                return;
        }
        ResolutionAnchor node = anchor.getResolutionNode();
        // Marking the barrier's own node as BARRIER_CONNECTION happens before the child nodes are
        // linked to it.
        node.setType(ResolutionAnchor.BARRIER_CONNECTION);

        // Reset the nodes of the axis the barrier does not act on.
        if (mBarrierType == 0 || mBarrierType == 1) {
            mTop.getResolutionNode().resolve(null, 0.0F);
            mBottom.getResolutionNode().resolve(null, 0.0F);
        } else {
            mLeft.getResolutionNode().resolve(null, 0.0F);
            mRight.getResolutionNode().resolve(null, 0.0F);
        }

        // mNodes is rebuilt on every call, so resolve() only sees children from the latest pass.
        // Each child node is linked to the barrier node.
        mNodes.clear();
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            if (mAllowsGoneWidget || child.allowedInBarrier()) {
                ResolutionAnchor childNode;
                switch (mBarrierType) {
                    case 0:
                        childNode = child.mLeft.getResolutionNode();
                        break;
                    case 1:
                        childNode = child.mRight.getResolutionNode();
                        break;
                    case 2:
                        childNode = child.mTop.getResolutionNode();
                        break;
                    case 3:
                        childNode = child.mBottom.getResolutionNode();
                        break;
                    default:
                        childNode = null;
                        break;
                }
                if (childNode != null) {
                    mNodes.add(childNode);
                    // The barrier's node is registered as a dependent of each collected child
                    // node. The child node is also kept in mNodes for resolve().
                    childNode.addDependent(node);
                }
            }
        }
    }

    @Override
    public void resolve() {
        // The start value favours any real child. It is Float.MAX_VALUE for the minimum sides. It
        // is 0 for the maximum sides, so there a child must lie above 0 to be chosen. Example: on
        // side 1 with children at -5 and 0, none is chosen, target stays null and position stays
        // 0.
        float position = Float.MAX_VALUE;
        ResolutionAnchor node;
        switch (mBarrierType) {
            case 0:
                node = mLeft.getResolutionNode();
                break;
            case 1:
                node = mRight.getResolutionNode();
                position = 0.0F;
                break;
            case 2:
                node = mTop.getResolutionNode();
                break;
            case 3:
                node = mBottom.getResolutionNode();
                position = 0.0F;
                break;
            default:
                return;
        }

        // Sides 0 and 2 take the smallest child position, sides 1 and 3 the largest.
        int size = mNodes.size();
        ResolutionAnchor target = null;
        for (int i = 0; i < size; i++) {
            ResolutionAnchor candidate = mNodes.get(i);
            // If any child is not RESOLVED, the barrier node is left untouched. Example: children
            // at 10 and 40 give 10 on side 0 and 40 on side 1.
            if (candidate.state != ResolutionNode.RESOLVED) {
                return;
            }
            // The comparison is strict, so when children tie the first one keeps its target.
            // Example: two children both at 10 keep the first child's resolvedTarget.
            boolean better = (mBarrierType == 0 || mBarrierType == 2)
                    ? candidate.resolvedOffset < position
                    : candidate.resolvedOffset > position;
            if (better) {
                position = candidate.resolvedOffset;
                target = candidate.resolvedTarget;
            }
        }
        // The counter is bumped only when getMetrics() returns an object.
        if (LinearSystem.getMetrics() != null) {
            LinearSystem.getMetrics().barrierConnectionResolved += 1L;
        }
        // With an empty mNodes the loop never runs, so the node resolves against a null target at
        // Float.MAX_VALUE for sides 0 and 2, or 0 for sides 1 and 3.
        node.resolvedTarget = target;
        node.resolvedOffset = position;
        node.didResolve();

        ConstraintAnchor opposite;
        switch (mBarrierType) {
            case 0:
                opposite = mRight;
                break;
            case 1:
                opposite = mLeft;
                break;
            case 2:
                opposite = mBottom;
                break;
            case 3:
                opposite = mTop;
                break;
            default:
                return;
        }
        // The opposite side resolves to the same target and offset. This mirrors the
        // zero-thickness equality that addToSolver adds in the solver path.
        opposite.getResolutionNode().resolve(target, position);
    }
}
