/*
 * Builds the steps of a short board animation, each a cell x, y and a frame number, and plays a
 * sound when built. next hands out frame numbers in order, matches checks whether the current step
 * sits at a given cell, and getSummary reports the type, the variant and the cell of step 4.
 */
package dominate.board;

import dominate.SoundPlayer;

public class MoveSequence {
    private int[][] steps;
    private int index=0;
    private int type = 0;
    private int variant = 0;

    public MoveSequence(int variant, int px, int py, int x, int y) {
	this.variant=variant;
	type = 0;
	steps = new int[9][3];
        int[][] seq = {
	    { 5, 11, 12, 13, 13, 12, 11, 5, 0 },
	    { 6, 18, 19, 20, 20, 19, 18, 6, 0 },
	    { 7, 21, 22, 23, 23, 22, 21, 7, 0 }
	};        
	// The first four steps sit at px, py and the rest at x, y.
	for (int i = 0; i < 9; i++) {
		if (i < 4) { 
		steps[i][0] = px; 
		steps[i][1] = py;
	    } else { 
		steps[i][0] = x; 
		steps[i][1] = y;
	    }
	    steps[i][2] = seq[variant][i];
	}	
	SoundPlayer.getInstance().playLong();	
    }

    public MoveSequence(int variant, int x, int y) { 
	this.variant=variant;
	type = 1;
	steps = new int[5][3];
        int[][] seq = {
	    { 13, 12, 11, 5, 0 },
	    { 20, 19, 18, 6, 0 },
	    { 23, 22, 21, 7, 0 }
	};        
	for (int i = 0; i < 5; i++) {
	    steps[i][0] = x;
	    steps[i][1] = y;
	    steps[i][2] = seq[variant][i];
	}
	SoundPlayer.getInstance().playShort();
    }

    /**
     * type selects the row of variants and must differ from variant, both in 0..2, since equal
     * values pick -1 and the lookup throws; the stored type is 2 regardless.
     */
    public MoveSequence(int type, int variant, int x, int y) {
	this.type = 2;
	this.variant=variant;
        int[][] variants = {
            { -1,  1,  2 },
            {  0, -1,  5 },
            {  3,  4, -1 }
        };
	steps = new int[6][3];
        int[][] seq = {
	    { 14, 15, 16, 17, 5, 0 },
	    { 17, 16, 15, 14, 6, 0 },
	    { 27, 26, 25, 24, 7, 0 },
	    { 24, 25, 26, 27, 5, 0 },
	    { 28, 29, 30, 31, 6, 0 },
	    { 31, 30, 29, 28, 7, 0 }
	};        
	for (int i = 0; i < 6; i++) {
	    steps[i][0] = x;
	    steps[i][1] = y;
	    steps[i][2] = seq[variants[type][variant]][i];
	}
	SoundPlayer.getInstance().playPaint();
    }

    public int next() {
	// The last step's frame, 0 in every table, is never returned: a five-step sequence yields four
	// frames and then -1.
	if (index == steps.length - 1) {
	    return -1;
	}
	return steps[index++][2];
    }

    public boolean matches(int x, int y) {
	return (steps[index][0] == x && steps[index][1] == y);
    }

    public int[] getSummary() {
	return new int[] { type, variant, steps[4][0], steps[4][1] };
    }
}
