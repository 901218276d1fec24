/**
 * Finds a path on a 32 by 32 grid of cell costs with an A* search that moves in eight directions
 * and treats a cost of 0 as blocked. Callers fill grid, mapWidth and mapHeight, then call findPath
 * with cell coordinates; the result is a count, and the cells are left in pathXs and pathYs with
 * the goal first and the start last. Open cells wait in a binary min-heap of node indexes, keyed
 * on the estimate packed into nodes, and all search state is static and shared by every call.
 */
public class MapGrid {
    private static short rowShift = 5;
    /**
     * findPath fills these goal first and start last; when the goal differs from the start, its
     * cell appears twice, at indexes 0 and 1.
     */
    static byte[] pathXs = new byte[126];
    static byte[] pathYs = new byte[126];
    static byte pathLength;
    public static byte[][] grid = new byte[32][32];

    // per node: bits 0-15 estimated total cost, 16-31 cost so far, 32-39 parent x, 40-47 parent y, 48+ stamp
    private static long[] nodes = new long[1024];
    private static boolean aborted = false;
    /**
     * Each search raises stamp (odd, seen) and closedStamp (even, closed) by 2 instead of clearing
     * nodes. Past 50 both restart at 1 and 2, and only then are the nodes cleared, so no old stamp
     * matches.
     */
    private static long stamp = 1;
    private static long closedStamp = 2;

    private static short heuristic = 0;
    private static short currentNode = 0;
    private static byte currentX = 0;
    private static byte currentY = 0;
    private static short neighborNode = 0;
    private static byte neighborX = 0;
    private static byte neighborY = 0;
    private static short goalNode = 0;
    private static short newCost = 0;
    private static byte iterations = 0;
    private static boolean found = false;

    public static byte[][] DIRECTIONS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}};

    static int mapWidth = 0;
    static int mapHeight = 0;

    /**
     * Slot 0 stays unused, so the parent of pos is pos >> 1 and its children are 2pos and 2pos +
     * 1. A cell may be pushed more than once.
     */
    public static short[] heap = new short[1025];
    public static int heapSize = 0;

    public static int findPath(int startX, int startY, int goalX, int goalY) {
        found = false;
        aborted = false;
        iterations = 0;

        stamp += 2;
        closedStamp += 2;

        if (stamp > 50) {
            stamp = 1;
            closedStamp = 2;
            nodes = new long[1024];
        }

        heapSize = 0;
        // A node index is y * 32 + x, so cell (3, 2) is node 67; coordinates must lie in 0..31.
        currentNode = (short) ((startY << rowShift) + startX);
        goalNode = (short) ((goalY << rowShift) + goalX);
        nodes[currentNode] = 0;
        // The start has cost 0 and is its own parent; the path walk below stops at the first cell
        // whose parent is itself.
        nodes[currentNode] = 2 | ((long) startX << 32) | ((long) startY << 40) | (stamp << 48);
        heapPush(currentNode);

        while (heapSize > 0 && !aborted) {
            currentNode = heapPop();
            currentX = (byte) (currentNode & 31);
            currentY = (byte) (currentNode >> rowShift);

            if (((nodes[currentNode] >> 48) & 127) == closedStamp) {
                continue;
            }

            if (currentNode == goalNode) {
                nodes[currentNode] &= ~(255L << 48);
                nodes[currentNode] |= (closedStamp << 48);
                found = true;
                break;
            }

            // Caps the search at 127 expanded cells and then takes the best open cell as the end.
            if (iterations > 126) {
                aborted = true;
                break;
            }

            for (int dir = 0; dir < 8; dir++) {
                neighborX = (byte) (currentX + DIRECTIONS[dir][0]);
                neighborY = (byte) (currentY + DIRECTIONS[dir][1]);
                neighborNode = (short) ((neighborY << rowShift) + neighborX);

                if (neighborX >= mapWidth || neighborY >= mapHeight || neighborX < 0 || neighborY < 0 ||
                        ((nodes[currentNode] >> 48) & 127) == closedStamp || grid[neighborY][neighborX] == 0) {
                    continue;
                }

                // Cost so far plus the value of the entered cell: a parent at 10 entering a cell
                // of 3 gives 13, diagonal or not.
                newCost = (short) (((nodes[currentNode] >> 16) & 65535) + grid[neighborY][neighborX]);

                long nodeState = (nodes[neighborNode] >> 48) & 127;
                // && binds tighter than ||. A stamp left by an older search counts as unseen,
                // while a seen or closed cell is rewritten and pushed again only when the new cost
                // is lower.
                if (nodeState != stamp && nodeState != closedStamp || ((nodes[neighborNode] >> 16) & 65535) > newCost) {
                    // Twice the Manhattan distance: a neighbour at (4, 5) with the goal at (7, 1)
                    // gets 2 * (3 + 4) = 14.
                    heuristic = (short) (2 * (Math.abs(neighborX - goalX) + Math.abs(neighborY - goalY)));

                    nodes[neighborNode] = 0;
                    nodes[neighborNode] = ((long) currentX << 32) | ((long) currentY << 40) | ((long) newCost << 16) | ((newCost + heuristic) & 65535L) |
                            (stamp << 48);
                    heapPush(neighborNode);
                }
            }
            iterations++;
            nodes[currentNode] &= ~(255L << 48);
            nodes[currentNode] |= (closedStamp << 48);
        }

        pathLength = 0;
        // When the goal was not reached but cells are still open, the open cell with the lowest
        // estimate becomes the end; an empty heap returns 0.
        if (found || heapSize > 0) {
            byte cellX = (byte) goalX;
            byte cellY = (byte) goalY;
            if (!found) {
                currentNode = heapPop();
                cellX = (byte) (currentNode & 31);
                cellY = (byte) (currentNode >> rowShift);
                GameState.log(new StringBuffer().append("destination nowhere: ").append(cellX).append("  ").append(cellY).toString());
            }
            pathXs[pathLength] = cellX;
            pathYs[pathLength] = cellY;
            pathLength++;

            long endState = nodes[(cellY << rowShift) + cellX];
            byte parentY = (byte) ((endState >> 40) & 255);
            byte parentX;

            // Each step writes the cell and then moves to its parent, so the first step repeats
            // the end cell. The walk stops at the start, the only cell that is its own parent.
            for (parentX = (byte) ((endState >> 32) & 255); cellX != parentX || cellY != parentY;
                 parentX = (byte) ((endState >> 32) & 255), parentY = (byte) ((endState >> 40) & 255)) {
                pathXs[pathLength] = cellX;
                pathYs[pathLength] = cellY;
                pathLength++;
                cellX = parentX;
                cellY = parentY;

                endState = nodes[(cellY << rowShift) + cellX];
            }
            pathXs[pathLength] = cellX;
            pathYs[pathLength] = cellY;
            pathLength++;

            return pathLength;
        }

        return 0;
    }

    public static void heapPush(short node) {
        heapSize++;
        int pos = heapSize;
        while (pos != 1 && (nodes[node] & 65535) < (nodes[heap[pos >> 1]] & 65535)) {
            heap[pos] = heap[pos >> 1];
            pos >>= 1;
        }
        heap[pos] = node;
    }

    /**
     * Needs heapSize above 0. The last entry drops from the root, trading places with its smaller
     * child until neither child is smaller.
     */
    public static short heapPop() {
        short top = heap[1];
        short last = heap[heapSize];
        heapSize--;

        int hole = 1;
        while (true) {
            int child = hole << 1;
            if (child > heapSize) {
                break;
            }
            if (child < heapSize && (nodes[heap[child]] & 65535) > (nodes[heap[child + 1]] & 65535)) {
                child++;
            }
            if ((nodes[last] & 65535) <= (nodes[heap[child]] & 65535)) {
                break;
            }
            heap[hole] = heap[child];
            hole = child;
        }
        heap[hole] = last;
        return top;
    }
}
