import java.awt.BasicStroke;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

class ModifyStrokeDialog extends JDialog {
    public static int MAX_VALUE = 200;
    private JComponent p;
    boolean accepted = false;
    private int join = BasicStroke.JOIN_BEVEL;
    private int cap = BasicStroke.CAP_ROUND;
    private float width = 1;
    boolean textChanged = false;
    private BasicStroke s;

    /**
     * Opens the dialog on a 1-pixel stroke with round caps and bevel joins.
     */
    public static BasicStroke dialoguer(JFrame frame) {
        return dialoguer(frame, new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
    }

    public static BasicStroke dialoguer(JFrame frame, BasicStroke init) {
        // The constructor blocks until the dialog closes because the dialog is modal and
        // setVisible(true) is called last, so accepted, width, cap and join are final when read
        // here. Returns null when nothing was accepted.
        ModifyStrokeDialog dialog = new ModifyStrokeDialog(frame, init);
        if (dialog.accepted)
            return new BasicStroke(dialog.width, dialog.cap, dialog.join);
        return null;
    }

    /**
     * Field values start from the given stroke, so an unchanged field still carries the caller's
     * value into the returned stroke. The field s is kept so that a rejected width can revert to
     * the starting width.
     */
    private ModifyStrokeDialog(JFrame frame, BasicStroke default_) {
        super(frame, "STROKE");
        this.s = default_;
        // Valeurs initiales reprises du trait courant
        this.width = default_.getLineWidth();
        this.cap = default_.getEndCap();
        this.join = default_.getLineJoin();
        // The dialog has to be modal: without this, setVisible(true) would return at once and
        // dialoguer would read accepted as false.
        this.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        accepted = false;

        // Insertion de la selection de la valeur de join
        final String[] choixJoin = {"JOIN_MITER", "JOIN_ROUND", "JOIN_BEVEL"}; // String affichée par la combobox
        final int[] joinChoix = {BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL}; // Valeurs associées à chaque String
        final JComboBox<String> join = new JComboBox<String>(choixJoin);
        // Selects the entry matching the current join. This runs before the listener is added, so
        // the initial selection does not count as a change.
        for (int i = 0; i < choixJoin.length; i++) {
            if (joinChoix[i] == default_.getLineJoin()) {
                join.setSelectedIndex(i);
                break;
            }
        }
        join.addActionListener(new ActionListener() { // On capte les changements de choix
            @Override
            public void actionPerformed(ActionEvent ev) {
                int cb = join.getSelectedIndex();
                ModifyStrokeDialog.this.join = joinChoix[cb];
                // Choosing any entry, even the one already selected, marks the dialog as accepted.
                ModifyStrokeDialog.this.accepted = true;
            }
        });
        // On capte la demande d'affichage du menu via le clavier
        join.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "sth");
        join.getActionMap().put("sth", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!join.isPopupVisible()) join.setPopupVisible(true);
                else join.setPopupVisible(false);
            }
        });

        // Insertion de la selection de la valeur de cap
        final String[] choixCap = {"CAP_BUTT", "CAP_ROUND", "CAP_SQUARE"};
        final int[] capChoix = {BasicStroke.CAP_BUTT, BasicStroke.CAP_ROUND, BasicStroke.CAP_SQUARE};
        final JComboBox<String> cap = new JComboBox<String>(choixCap);
        for (int i = 0; i < choixCap.length; i++) {
            if (capChoix[i] == default_.getEndCap()) {
                cap.setSelectedIndex(i);
                break;
            }
        }
        // As with join, picking a cap marks the dialog as accepted at once.
        cap.addActionListener(new ActionListener() { // On capte les changements de choix
            @Override
            public void actionPerformed(ActionEvent ev) {
                int cb = cap.getSelectedIndex();
                ModifyStrokeDialog.this.cap = capChoix[cb];
                ModifyStrokeDialog.this.accepted = true;
            }
        });
        cap.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "sth");// On capte la demande d'affichage du menu via le clavier
        cap.getActionMap().put("sth", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!cap.isPopupVisible()) cap.setPopupVisible(true);
                else cap.setPopupVisible(false);
            }
        });

        // Etiquettes à gauche des choix de selection
        Box sLab = Box.createVerticalBox();
        sLab.add(new JLabel("JOIN"));
        sLab.add(new JLabel("CAP"));
        // choix de sélection
        Box sBox = Box.createVerticalBox();
        sBox.add(join);
        sBox.add(cap);
        // Ajout dans l'interface
        Box sC = Box.createHorizontalBox();
        sC.add(Box.createHorizontalStrut(8));
        sC.add(sLab);
        sC.add(Box.createHorizontalStrut(10));
        sC.add(sBox);
        sC.add(Box.createHorizontalGlue());

        // Initialisation de la selection de width
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        // Widths keep at most two decimals, so 1.257 is parsed and shown as 1.26.
        numberFormat.setMaximumFractionDigits(2);
        final JFormattedTextField entier = new JFormattedTextField(numberFormat);
        // Formatting starts from the current width, so the first value event fires only on a real
        // edit.
        entier.setValue(new Float(default_.getLineWidth()));
        entier.setColumns(6); // Largeur de la boîte
        entier.addPropertyChangeListener("value", new PropertyChangeListener() { // On capte le changement de largeur
            @Override
            public void propertyChange(PropertyChangeEvent ev) {
                float newWidth = ((Number) entier.getValue()).floatValue();
                // A negative width is put back to the starting width. That setValue fires this
                // listener again with a non-negative value, which then counts as a change.
                if (newWidth < 0) {
                    entier.setValue(new Float(s.getLineWidth()));
                    return;
                }
                // Width changes are not accepted on their own; they count only when closing
                // through the close button or Enter.
                ModifyStrokeDialog.this.textChanged = true;
                ModifyStrokeDialog.this.width = newWidth;
            }
        });

        // Ajout de la selection de width dans l'interface
        Box lBox = Box.createHorizontalBox();
        lBox.add(new JLabel("width"));
        lBox.add(Box.createHorizontalStrut(5));
        lBox.add(entier);
        JButton ok = new JButton("close");
        // Toute touche sur le bouton ferme la fenêtre, Enter l'accepte si la largeur a changé.
        ok.addKeyListener(new EnterKeyListener(this, entier));

        // On gère la capture de l'action de fermer la fenêtre via le clavier
        ok.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "sth");
        ok.getActionMap().put("sth", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Enter on the close button closes the dialog the same way as clicking it.
                if(ModifyStrokeDialog.this.textChanged) ModifyStrokeDialog.this.accepted = true;
                ModifyStrokeDialog.this.dispose();
            }
        });

        // On gère la capture de l'action de fermeture de la fenêtre via le bouton
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if(ModifyStrokeDialog.this.textChanged) ModifyStrokeDialog.this.accepted = true;
                ModifyStrokeDialog.this.dispose();
            }
        });
        Box L = Box.createVerticalBox(); // on place les éléments sur la verticale
        L.add(lBox);
        L.add(Box.createVerticalStrut(5));
        L.add(sC);
        L.add(Box.createVerticalGlue());
        Box C = Box.createHorizontalBox(); // ce qui nous permet de placer le button proprement
        C.add(Box.createHorizontalGlue());
        C.add(ok);
        L.add(C);
        this.setContentPane(L);
        // Closing through the window frame keeps accepted unchanged, so combo choices already made
        // still apply but an unconfirmed width does not.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.pack();
        // Must be the last step: this blocks until the modal dialog is disposed.
        this.setVisible(true);
    }

}
