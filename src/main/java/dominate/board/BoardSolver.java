/*
 * Chooses a move for one side on a 10x10 board by a fixed-depth search that alternates the two
 * sides. A move fills an empty legal cell either next to one of the mover's pieces or two cells
 * straight away from one, in which case that source cell is emptied. It then converts every
 * occupied legal cell around the target to the mover. searchMove gathers moves with collectMoves
 * and findTargets and tries each through applyMove between pushState and popState on the shared
 * board. It scores a move with countPieces and subtracts the opponent's best reply, which comes
 * back through bestScore.
 */
package dominate.board;

import java.util.Vector;

public class BoardSolver {
    //board bitmap, legal/illegal cell
    private byte[][] validCells;
    //board bitmap, playerID per cell
    private byte[][] board;
    
    //reachable cells around a piece: 1 = adjacent, 2 = jump
    static final byte[][] neighborWeights ={
    {0,0,2,0,0},
    {0,1,1,1,0},
    {2,1,0,1,2},
    {0,1,1,1,0},
    {0,0,2,0,0},
    };

    //undo buffer
    private byte[] undoBuffer = new byte[100*4];
    /**
     * Each snapshot takes 100 bytes of undoBuffer at stackDepth * 100, so its 400 bytes hold the
     * four levels the depth limit allows.
     */
    private int stackDepth = 0;
    
    //player to move at each search depth
    private byte[]  playerOrder = {2,1,2,1};  
    private byte[]  opponentOrder = {0,1,0,1}; 
    
    /**
     * depth: level i recurses while depth > i. depth must be at most 3 to stay
     * within playerOrder and undoBuffer.
     */
    public BoardSolver(byte depth, byte opponent, byte[][] validCells, byte[][] board) {
        this.depth = depth;
        // stateMap is static, so these writes apply to every instance: raw values 4 to 6 become
        // side 1, except 4 + opponent, which becomes side 2, the side level 0 searches for. With
        // opponent 1, raw 5 maps to 2 and raw 4 and 6 map to 1.
        for (int i = 0; i < 3; i++) {
            stateMap[4+i]=1;
        }
        stateMap[4+opponent] = 2;
        
        initTables(validCells,board);
    }
    
    /**
     * Returns null when side 2 has no move; otherwise it returns the chosen move array itself,
     * with its first two bytes overwritten.
     */
    public byte[] getBestMove(){
        //[0]=evaluation
        //[1]=second score value
        //[2..3]=target cell
        //[4..5]=source cell of a jump, if any
        return searchMove((byte)0);
    }
    
    
    private byte depth;
    // best score of the last search level that had a move; deep scores leave the byte range
    private int bestScore;
    /**
     * Level i moves for playerOrder[i], and each candidate is scored by the mover's piece count
     * after it. While depth > i, the opponent's reply is searched and its best score subtracted:
     * with depth 1, a move leaving 5 pieces against a best reply of 7 scores -2. The strict
     * comparison keeps the earliest of equal moves, and bestScore is set last so the caller sees
     * this level's result.
     */
    private byte[] searchMove(byte i){
        byte pid = playerOrder[i];
        Vector aHit;
        aHit = collectMoves(pid);      
        
        //no moves for pid left
        if (aHit == null || aHit.size() == 0) return null;
        
        int eval=Integer.MIN_VALUE;
        byte lastCell=-127;
        int bestIndex=0;

        for(int f=0; f<aHit.size(); f++){
            //save board
            pushState();
            
            //apply move (self)
            applyMove((byte[])aHit.elementAt(f),pid);
            byte[] score = countPieces(pid);
            int value = score[0];
                                    
            //if the search may still go deeper, explore the opponent's reply
            if (depth>i) {
                byte[] moveToGetB = searchMove((byte)(i+1));
                if (moveToGetB != null) {
                    //subtract the opponent's best reply
                    value -= bestScore;
                }
            }
            
		if(eval< value){
                eval=value;
                lastCell=score[1];
                bestIndex=f;
            }                            
            //undo
            popState();
        }
        byte[] bestMove = (byte[])aHit.elementAt(bestIndex);
        bestScore = eval;
        bestMove[0] = (byte)eval;
        bestMove[1] = lastCell;
        return bestMove;
    }
    
    /**
     * Raw cell contents 0 to 3 map to empty; the constructor fills entries 4 to 6.
     */
    private static byte[] stateMap = {
        0,
        0,
        0,
        0,
        2,
        2,
        2
    };        
    
    /**
     * The caller's arrays are only read; raw values must lie in 0..3 for cell types and 0..6 for
     * contents to stay inside the lookup tables.
     */
    private void initTables(byte[][] validCells, byte[][] board) {
        this.validCells = new byte[10][10];
        this.board = new byte[10][10];
        
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                
                // raw cell type -> 0 (illegal) / 1 (legal)
                this.validCells[i][j] = validCellTable[validCells[i][j]];
                
                // raw cell content -> 0 (empty) or owner id
                this.board[i][j] = stateMap[board[i][j]];
            }
        }
    }
    
    private static final byte[] validCellTable = new byte[] {
        0,0, // illegal
        1,1, // legal
    };    
    private boolean hasPlayer(int i,int j,byte playerID){
        return board[i][j] == playerID;
    }
    private boolean isEmpty(int i,int j){
        return board[i][j] == 0;
    }
    private boolean isValid(int i,int j) {
        return validCells[i][j] == 1;
    }
    // collects all moves of playerID
    private Vector collectMoves(byte playerID) {
        Vector validBuy = new Vector();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (isValid(i,j) && hasPlayer(i,j,playerID)) {
                    byte[] na = findTargets(i,j);
                    int wa = na.length /3;
                    for(int wi = 0; wi < wa; wi++){
                        byte[] move;
                        // A target reachable from several own pieces appears once per source.
                        // Weight 1 gives a 4-byte move with the target at [2..3]; weight 2 gives 6
                        // bytes with the source at [4..5], which applyMove empties.
                        if(na[2+wi*3]== 1){
                            move = new byte[4];
                            move[2]=na[0+wi*3];
                            move[3]=na[1+wi*3];
                        }
                        else{
                            move = new byte[6];
                            move[2]=na[0+wi*3];
                            move[3]=na[1+wi*3];
                            move[4] = (byte)i;
                            move[5] = (byte)j;
                        }
                        validBuy.addElement(move);
                    }
                }
            }
        }
        return validBuy;
    }
    private byte[] findTargets(int i,int j){
        //triples of [x][y][weight] for each free reachable cell
        final int flipLengthChew = 3;
        // Twelve triples cover the 12 nonzero entries of neighborWeights, so the buffer cannot
        // overflow; the result is then trimmed to the cells found.
        byte[] na = new byte[flipLengthChew*12];
        int naLen = 0;

        for (int x=0; x<5; x++) {
            for (int y=0; y<5; y++) {
                int xTemp=i-2+x;
                int yTemp=j-2+y;
                if (xTemp >= 0 && xTemp < 10) {
                    if (yTemp >= 0 && yTemp < 10) {
                        if (isValid(xTemp,yTemp) && isEmpty(xTemp,yTemp)) {
                            if (neighborWeights[x][y] != 0) {
                                na[naLen]=(byte)xTemp;
                                naLen++;
                                na[naLen]=(byte)yTemp;
                                naLen++;
                                na[naLen]=neighborWeights[x][y];
                                naLen++;
                            }
                        }
                    }
                }
            }
        }
        byte[] na2 = new byte[naLen];
        for (int w = 0; w < naLen; w++) {
            na2[w]=na[w];
        }
        return na2;
    }
    
    private void pushState() {
        int c = 0;
        
        int baseAddress = stackDepth*100;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                undoBuffer[c + baseAddress] = board[x][y];
                c++;
            }
        }
        
        stackDepth++;
    }
    /**
     * Must pair with the pushState of the same level, whose snapshot it restores.
     */
    private void popState() {
        stackDepth--;
        
        int c = 0;
        
        int baseAddress = stackDepth*100;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                board[x][y] = undoBuffer[c + baseAddress];
                c++;
            }
        }
    }
    
    /**
     * Every occupied legal cell in the 3x3 block around the target, the target included, is given
     * to playerID.
     */
    private void applyMove(byte[] slot, byte playerID){
        if(slot.length == 6){
            byte i = slot[4], j = slot[5];
            board[i][j] = 0;
        }
        
        byte i = slot[2], j = slot[3];
        board[i][j] = playerID;

        for (int x=0; x<3; x++) {
            for (int y=0; y<3; y++) {
                int xTemp=i-1+x;
                int yTemp=j-1+y;
                if (xTemp >= 0 && xTemp < 10) {
                    if (yTemp >= 0 && yTemp < 10) {
                        if (isValid(xTemp,yTemp) && !isEmpty(xTemp,yTemp)) {
                            if (board[xTemp][yTemp] != playerID) {
                                board[xTemp][yTemp] = playerID;
                            }
                        }
                    }
                }
            }
        }
    }    
    /**
     * Counts playerID's pieces on legal cells only; the second byte is always 0.
     */
    private byte[] countPieces(byte playerID){
        byte c=0;
        byte lA = 0;

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (isValid(i,j) && board[i][j] == playerID) {
                    c++;
                }
            }
        }
        byte[] ra = {c, lA};
        return ra;
    }
}
