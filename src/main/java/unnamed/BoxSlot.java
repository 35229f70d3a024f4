/*
 * Holds a fixed span, band and slot, plus a mutable box index that starts unset at -1.
 */
package unnamed;

public final class BoxSlot {

    public final int startPos, endPos, band, slot;
    public int box = -1;

    public BoxSlot(int startPos, int endPos, int band, int slot) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.band = band;
        this.slot = slot;
    }

    public int getBand() {
        return band;
    }

    public boolean matchesBand(int bandIndex) {
        // The unset box -1 never matches. For box 8, 8 % 3 = 2 and band 6 equals 3 * 2, so it
        // matches.
        return bandIndex != -1 && band == 3 * (bandIndex % 3);
    }

    public int getEndPos() {
        return endPos;
    }

    public int getBox() {
        return box;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getSlot() {
        return slot;
    }

    public int getLength() {
        return endPos - startPos;
    }

    public boolean hasValidBox() {
        return matchesBand(box);
    }

    public void computeBox() {
        // Example: slot 65 and band 6 give 2 * 3 + 2 = 8.
        box = (slot / 30) * 3 + (band / 3);
    }

    public void setBox(int box) {
        this.box = box;
    }

    @Override
    public String toString() {
        return box + "|" + slot;
    }
}
