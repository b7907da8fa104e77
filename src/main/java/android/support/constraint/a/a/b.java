package android.support.constraint.a.a;

import java.util.ArrayList;

/**
 * Barrier over the children in ai: ak picks one of four sides (0 to 3). The barrier's anchor on
 * that side is tied to every included child's anchor on the same side.
 */
public class b extends j {
    private int ak = 0;
    private ArrayList<m> al = new ArrayList<>(4);
    private boolean am = true;

    public void a(int side) {
        this.ak = side;
    }

    @Override
    public void a(android.support.constraint.a.e system) {
        // Slot order s, u, t, v makes A[ak] the same anchor that the switches in b(int) and c()
        // pick for each side. Reordering these slots breaks that match.
        A[0] = s;
        A[2] = t;
        A[1] = u;
        A[3] = v;
        for (int i = 0; i < A.length; i++) {
            A[i].f = system.a(A[i]);
        }
        // For an out-of-range side, anchor variables are still created, but no barrier constraint
        // is added.
        if (ak < 0 || ak >= 4) {
            return;
        }
        e barrierAnchor = A[ak];

        // Look for an included child that is stretched along the barrier's axis.
        boolean hasMatchConstraint = false;
        for (int i = 0; i < aj; i++) {
            f child = ai[i];
            // When am is true every child is included. Otherwise only children whose a() returns
            // true are included.
            if (am || child.a()) {
                if ((ak == 0 || ak == 1) && child.F() == f.a.MATCH_CONSTRAINT) {
                    hasMatchConstraint = true;
                    break;
                }
                if ((ak == 2 || ak == 3) && child.G() == f.a.MATCH_CONSTRAINT) {
                    hasMatchConstraint = true;
                    break;
                }
            }
        }
        // If the parent wraps along this axis, stretched children are ignored. The barrier then
        // still gets its tie to the parent below.
        boolean parentWraps = (ak == 0 || ak == 1)
                ? k().F() == f.a.WRAP_CONTENT
                : k().G() == f.a.WRAP_CONTENT;
        if (parentWraps) {
            hasMatchConstraint = false;
        }

        for (int i = 0; i < aj; i++) {
            f child = ai[i];
            if (am || child.a()) {
                android.support.constraint.a.h variable = system.a(child.A[ak]);
                child.A[ak].f = variable;
                if (ak == 0 || ak == 2) {
                    system.b(barrierAnchor.f, variable, hasMatchConstraint);
                } else {
                    system.a(barrierAnchor.f, variable, hasMatchConstraint);
                }
            }
        }

        android.support.constraint.a.h barrierVariable;
        e parentAnchor;
        // Each side first links the two anchors of its axis with margin 0. With a stretched child
        // it stops there. Otherwise it also ties the barrier to the parent's anchor in the
        // opposite slot.
        if (ak == 0) {
            system.c(u.f, s.f, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = s.f;
            parentAnchor = D.u;
        } else if (ak == 1) {
            system.c(s.f, u.f, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = s.f;
            parentAnchor = D.s;
        } else if (ak == 2) {
            system.c(v.f, t.f, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = t.f;
            parentAnchor = D.v;
        } else if (ak == 3) {
            system.c(t.f, v.f, 0, 6);
            if (hasMatchConstraint) {
                return;
            }
            barrierVariable = t.f;
            parentAnchor = D.t;
        } else {
            return;
        }
        system.c(barrierVariable, parentAnchor.f, 0, 5);
    }

    public void a(boolean includeAll) {
        this.am = includeAll;
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public void b() {
        super.b();
        al.clear();
    }

    @Override
    public void b(int level) {
        // Runs only with a parent whose u(2) check passes.
        if (D == null) {
            return;
        }
        if (!((g) D).u(2)) {
            return;
        }
        e anchor;
        switch (ak) {
            case 0:
                anchor = s;
                break;
            case 1:
                anchor = u;
                break;
            case 2:
                anchor = t;
                break;
            case 3:
                anchor = v;
                break;
            default:
                return;
        }
        m node = anchor.a();
        node.b(5);

        // Reset the nodes of the axis the barrier does not act on.
        if (ak == 0 || ak == 1) {
            t.a().a(null, 0.0F);
            v.a().a(null, 0.0F);
        } else {
            s.a().a(null, 0.0F);
            u.a().a(null, 0.0F);
        }

        // al is rebuilt on every call, so c() only sees children from the latest pass. Each child
        // node is linked to the barrier node.
        al.clear();
        for (int i = 0; i < aj; i++) {
            f child = ai[i];
            if (am || child.a()) {
                m childNode;
                switch (ak) {
                    case 0:
                        childNode = child.s.a();
                        break;
                    case 1:
                        childNode = child.u.a();
                        break;
                    case 2:
                        childNode = child.t.a();
                        break;
                    case 3:
                        childNode = child.v.a();
                        break;
                    default:
                        childNode = null;
                        break;
                }
                if (childNode != null) {
                    al.add(childNode);
                    childNode.a(node);
                }
            }
        }
    }

    @Override
    public void c() {
        // Start is MAX_VALUE for sides 0 and 2, so any child is smaller. It is 0 for sides 1 and
        // 3, so a child at 0 or below never wins and target stays null. With no children, these
        // start values are used as they are.
        float position = Float.MAX_VALUE;
        m node;
        switch (ak) {
            case 0:
                node = s.a();
                break;
            case 1:
                node = u.a();
                position = 0.0F;
                break;
            case 2:
                node = t.a();
                break;
            case 3:
                node = v.a();
                position = 0.0F;
                break;
            default:
                return;
        }

        // Sides 0 and 2 take the smallest child position, sides 1 and 3 the largest.
        int size = al.size();
        m target = null;
        for (int i = 0; i < size; i++) {
            m candidate = al.get(i);
            // If any child does not have i == 1, the barrier node is left untouched. Example:
            // children at 10 and 40 give 10 on side 0 and 40 on side 1.
            if (candidate.i != 1) {
                return;
            }
            boolean better = (ak == 0 || ak == 2)
                    ? candidate.f < position
                    : candidate.f > position;
            if (better) {
                position = candidate.f;
                target = candidate.e_3;
            }
        }
        // The counter is bumped only when e.a() returns an object.
        if (android.support.constraint.a.e.a() != null) {
            android.support.constraint.a.e.a().z += 1L;
        }
        node.e_3 = target;
        node.f = position;
        node.f();

        e opposite;
        switch (ak) {
            case 0:
                opposite = u;
                break;
            case 1:
                opposite = s;
                break;
            case 2:
                opposite = v;
                break;
            case 3:
                opposite = t;
                break;
            default:
                return;
        }
        // The anchor on the other side of the same axis gets the same target and position.
        opposite.a().a(target, position);
    }
}
