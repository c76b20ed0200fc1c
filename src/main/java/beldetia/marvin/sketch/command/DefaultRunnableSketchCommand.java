package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;

/**
 * A command of the editor: it changes the context's document and records the change in the editor's history, so
 * that {@link #undo} takes it back and {@link #redo} does it again.
 */
public abstract class DefaultRunnableSketchCommand {

    /**
     * Set only by doHistorize; until then, undo and redo do nothing.
     */
    private boolean historized;

    public abstract void execute(EditorContext context);

    /** Records the change the command made as an undoable step. */
    protected void doHistorize(EditorContext context) {
        context.historize();
        historized = true;
    }

    /** Takes back the command's change (if it recorded one). */
    public void undo(EditorContext context) {
        if (historized) {
            // Takes back the editor's last step. That is this command's step only if nothing was
            // recorded after it.
            context.undo();
        }
    }

    public void redo(EditorContext context) {
        if (historized) {
            context.redo();
        }
    }
}
