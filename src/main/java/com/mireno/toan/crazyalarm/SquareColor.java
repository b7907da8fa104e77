/*
 * Holds one square's colour int, which ChallengeAdapter reads through getColor to paint squares
 * and match pairs.
 */
package com.mireno.toan.crazyalarm;

public class SquareColor {
    private boolean selected;
    private int color;

    public SquareColor(boolean selected, int color) {
        this.selected = selected;
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
