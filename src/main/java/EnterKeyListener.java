/*
 * Key handler that ends the stroke dialog, and can flag it accepted so that the dialog's caller
 * builds a new stroke.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;

final class EnterKeyListener extends KeyAdapter {
    final JFormattedTextField text;
    final ModifyStrokeDialog dialog;

    EnterKeyListener(ModifyStrokeDialog dialog, JFormattedTextField text) {
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public void keyPressed(KeyEvent ev) {
        // Enter alone is not enough: if the width never changed, accepted keeps whatever value it
        // already had.
        if (ev.getKeyCode() == KeyEvent.VK_ENTER & dialog.textChanged) {
            dialog.accepted = true;
        }
        dialog.dispose();
    }
}
