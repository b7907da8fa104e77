package android.support.constraint.solver.widgets;

import android.support.constraint.solver.LinearSystem;
import android.support.constraint.solver.SolverVariable;

import java.util.ArrayList;

/**
 * Barrier over the children in mWidgets: ak picks one of four sides (0 to 3). The barrier's anchor on
 * that side is tied to every included child's anchor on the same side.
 */
public class b extends Helper {
    private int ak = 0;
    private ArrayList<ResolutionAnchor> al = new ArrayList<>(4);
    private boolean am = true;

    public void a(int side) {
        this.ak = side;
    }

    @Override
    public void addToSolver(LinearSystem system) {
        // Slot order s, u, t, v makes mListAnchors[ak] the same anchor that the switches in analyze(int) and resolve()
        // pick for each side. Reordering these slots breaks that match.
        mListAnchors[0] = mLeft;
        mListAnchors[2] = mTop;
        mListAnchors[1] = mRight;
        mListAnchors[3] = mBottom;
        for (int i = 0; i < mListAnchors.length; i++) {
            mListAnchors[i].mSolverVariable = system.createObjectVariable(mListAnchors[i]);
        }
        // For an out-of-range side, anchor variables are still created, but no barrier constraint
        // is added.
        if (ak < 0 || ak >= 4) {
            return;
        }
        ConstraintAnchor barrierAnchor = mListAnchors[ak];

        // Look for an included child that is stretched along the barrier's axis.
        boolean hasMatchConstraint = false;
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            // When am is true every child is included. Otherwise only children whose allowedInBarrier() returns
            // true are included.
            if (am || child.allowedInBarrier()) {
                if ((ak == 0 || ak == 1) && child.getHorizontalDimensionBehaviour() == DimensionBehaviour.MATCH_CONSTRAINT) {
                    hasMatchConstraint = true;
                    break;
                }
                if ((ak == 2 || ak == 3) && child.getVerticalDimensionBehaviour() == DimensionBehaviour.MATCH_CONSTRAINT) {
                    hasMatchConstraint = true;
                    break;
                }
            }
        }
        // If the parent wraps along this axis, stretched children are ignored. The barrier then
        // still gets its tie to the parent below.
        boolean parentWraps = (ak == 0 || ak == 1)
                ? getParent().getHorizontalDimensionBehaviour() == DimensionBehaviour.WRAP_CONTENT
                : getParent().getVerticalDimensionBehaviour() == DimensionBehaviour.WRAP_CONTENT;
        if (parentWraps) {
            hasMatchConstraint = false;
        }

        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            if (am || child.allowedInBarrier()) {
                SolverVariable variable = system.createObjectVariable(child.mListAnchors[ak]);
                child.mListAnchors[ak].mSolverVariable = variable;
                if (ak == 0 || ak == 2) {
                    system.addLowerBarrier(barrierAnchor.mSolverVariable, variable, hasMatchConstraint);
                } else {
                    system.addGreaterBarrier(barrierAnchor.mSolverVariable, variable, hasMatchConstraint);
                }
            }
        }

        SolverVariable barrierVariable;
        ConstraintAnchor parentAnchor;
        // Each side first links the two anchors of its axis with margin 0. With a stretched child
        // it stops there. Otherwise it also ties the barrier to the parent's anchor in the
        // opposite slot.
        if (ak == 0) {
            system.addEquality(mRight.mSolverVariable, mLeft.mSolverVariable, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mLeft.mSolverVariable;
            parentAnchor = mParent.mRight;
        } else if (ak == 1) {
            system.addEquality(mLeft.mSolverVariable, mRight.mSolverVariable, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mLeft.mSolverVariable;
            parentAnchor = mParent.mLeft;
        } else if (ak == 2) {
            system.addEquality(mBottom.mSolverVariable, mTop.mSolverVariable, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mTop.mSolverVariable;
            parentAnchor = mParent.mBottom;
        } else if (ak == 3) {
            system.addEquality(mTop.mSolverVariable, mBottom.mSolverVariable, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = mTop.mSolverVariable;
            parentAnchor = mParent.mTop;
        } else {
            return;
        }
        system.addEquality(barrierVariable, parentAnchor.mSolverVariable, 0, 5);
    }

    public void a(boolean includeAll) {
        this.am = includeAll;
    }

    @Override
    public boolean allowedInBarrier() {
        return true;
    }

    @Override
    public void resetResolutionNodes() {
        super.resetResolutionNodes();
        al.clear();
    }

    @Override
    public void analyze(int level) {
        // Runs only with a parent whose optimizeFor(2) check passes.
        if (mParent == null) {
            return;
        }
        if (!((ConstraintWidgetContainer) mParent).optimizeFor(2)) {
            return;
        }
        ConstraintAnchor anchor;
        switch (ak) {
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
        node.setType(5);

        // Reset the nodes of the axis the barrier does not act on.
        if (ak == 0 || ak == 1) {
            mTop.getResolutionNode().resolve(null, 0.0F);
            mBottom.getResolutionNode().resolve(null, 0.0F);
        } else {
            mLeft.getResolutionNode().resolve(null, 0.0F);
            mRight.getResolutionNode().resolve(null, 0.0F);
        }

        // al is rebuilt on every call, so resolve() only sees children from the latest pass. Each child
        // node is linked to the barrier node.
        al.clear();
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            if (am || child.allowedInBarrier()) {
                ResolutionAnchor childNode;
                switch (ak) {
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
                    al.add(childNode);
                    childNode.addDependent(node);
                }
            }
        }
    }

    @Override
    public void resolve() {
        // Start is MAX_VALUE for sides 0 and 2, so any child is smaller. It is 0 for sides 1 and
        // 3, so a child at 0 or below never wins and target stays null. With no children, these
        // start values are used as they are.
        float position = Float.MAX_VALUE;
        ResolutionAnchor node;
        switch (ak) {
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
        int size = al.size();
        ResolutionAnchor target = null;
        for (int i = 0; i < size; i++) {
            ResolutionAnchor candidate = al.get(i);
            // If any child does not have state == 1, the barrier node is left untouched. Example:
            // children at 10 and 40 give 10 on side 0 and 40 on side 1.
            if (candidate.state != 1) {
                return;
            }
            boolean better = (ak == 0 || ak == 2)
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
        node.resolvedTarget = target;
        node.resolvedOffset = position;
        node.didResolve();

        ConstraintAnchor opposite;
        switch (ak) {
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
        // The anchor on the other side of the same axis gets the same target and position.
        opposite.getResolutionNode().resolve(target, position);
    }
}
