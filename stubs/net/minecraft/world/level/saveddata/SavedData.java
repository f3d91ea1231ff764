// Stand-in for net.minecraft.world.level.saveddata.SavedData: a level's saved state with a dirty flag; dirty data is written on save.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {}

    /** Goes through setDirty(boolean), which subclasses may override. */
    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
