import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Tableau extends JComponent {
    /**
     * On donne les points du dernier clic de souris effectué afin de pouvoir relier les deux points.
     */
    int lastX, lastY;
    /**
     * Est ce que l'utilisateur est actuellement en train de dessiner.
     */
    boolean painting = false;
    /**
     * Stockage de l'image.
     */
    private BufferedImage bufferedImage;
    /**
     * Instance du crayon, utilisée pour le dessin de l'image.
     */
    Graphics2D bufferGraphics;
    /**
     * Le sélecteur de fichier ouver/sauver.
     */
    private JFileChooser fileChooser = new JFileChooser();
    /**
     * Tableau des extensions supportées par la lecture.
     */
    private String[] readerSuffixes = ImageIO.getReaderFileSuffixes();
    /**
     * Tableau des extensions supportées par l'écriture.
     */
    private String[] writerSuffixes = ImageIO.getWriterFileSuffixes();
    /**
     * Les filtres d'extensions pour la lecture et l'écriture.
     */
    private FileFilter writerFilter, readerFilter;
    /**
     * La taille de l'image.
     */
    private int imageWidth, imageHeight;
    /**
     * La couleur qui sera utilisée pour dessiner, et celle du fond.
     */
    private Color color = Color.BLACK, bgcolor = Color.WHITE;
    /**
     * La fenêtre, concrètement.
     */
    private final JFrame frame = new JFrame();

    private Tableau(int w, int h) {
        imageWidth = w;
        imageHeight = h;
        // An ABGR image holds transparency, so cleared pixels let the background color painted in
        // paintComponent show through.
        bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        bufferGraphics = bufferedImage.createGraphics();
        // Directories can also be selected; the file filters in ouvrir and save turn down anything
        // that is not an image.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        String filtre = "image files ";
        writerFilter = new FileNameExtensionFilter(filtre, writerSuffixes);
        readerFilter = new FileNameExtensionFilter(filtre, readerSuffixes);

        // On paramètre l'image que l'on va afficher sur l'écran.
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createBevelBorder(BevelBorder.RAISED)));
        panel.setLayout(new BorderLayout());
        this.setPreferredSize(new Dimension(w, h));
        // With the maximum size held at the preferred size, the glue on each side centers the
        // canvas rather than stretching it.
        this.setMaximumSize(this.getPreferredSize());
        // Sans taille minimale, le BoxLayout prenait la taille courante (0x0 au départ) et rognait le bas.
        this.setMinimumSize(this.getPreferredSize());
        panel.add(this, BorderLayout.CENTER);
        panel.setMaximumSize(panel.getPreferredSize());
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(panel);
        box.add(Box.createHorizontalGlue());
        frame.getContentPane().add(box, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Le menu principale
        JMenuBar mBar = new JMenuBar();
        // Le menu File
        JMenu menu = new JMenu("File");

        // Le button quitter
        JMenuItem quit = new JMenuItem("Quit");
        quit.setMnemonic(KeyEvent.VK_Q);//Corresponds au raccourci vers le soulignement
        quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));//Le "vrai" raccourci
        quit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {//Quitte le programme
                System.exit(0);
            }
        });
        menu.add(quit);

        // Le bouton d'ouverture de fichier
        JMenuItem open = new JMenuItem("Ouvrir");
        open.setMnemonic(KeyEvent.VK_O);
        open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        open.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // A filter is added on every opening; the chooser keeps each filter it is given.
                fileChooser.addChoosableFileFilter(readerFilter);
                if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
                    ouvrir(fileChooser.getSelectedFile());
            }
        });
        menu.add(open);

        JMenuItem save = new JMenuItem("Sauvegarder");
        save.setMnemonic(KeyEvent.VK_S);
        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                fileChooser.addChoosableFileFilter(writerFilter);
                if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                    save(fileChooser.getSelectedFile());
            }
        });
        menu.add(save);
        mBar.add(menu);
        final JMenu menutools = new JMenu("Tools");
        JMenuItem fgColor = new JMenuItem("Foreground Color");
        fgColor.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
        fgColor.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                Color couleur = JColorChooser.showDialog(Tableau.this.frame, "Choose foreground color", Tableau.this.color);
                if (couleur != null) Tableau.this.color = couleur;
                // The Tools popup is hidden by hand after the modal color chooser returns.
                menutools.setPopupMenuVisible(false);
            }
        });
        menutools.add(fgColor);
        JMenuItem bkgColor = new JMenuItem("Background Color");
        // Raccourci clavier
        bkgColor.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK));
        // Définition d'une action a executer si l'utilisateur utilise le bouton
        bkgColor.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Selection d'une couleur
                Color couleur = JColorChooser.showDialog(Tableau.this.frame, "Choose background color", Tableau.this.bgcolor);
                // Si une couleur a été selectionnée
                if (couleur != null) {
                    Tableau.this.bgcolor = couleur;
                    // Only a repaint is needed: the background is drawn under the image at each
                    // paint, so the drawing itself does not change.
                    Tableau.this.repaint();
                }
                menutools.setPopupMenuVisible(false);
            }
        });
        menutools.add(bkgColor);
        mBar.add(menutools);
        // On associe le menu au JFrame.
        frame.setJMenuBar(mBar);

        // Pour la barre d'outils
        JToolBar tb = new JToolBar();
        AbstractAction strokeAct = new AbstractAction("Stroke") {
            {
                putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
                putValue(AbstractAction.MNEMONIC_KEY, new Integer('R'));
                putValue(AbstractAction.SHORT_DESCRIPTION, "Stroke");
            }

            @Override
            public void actionPerformed(ActionEvent ev) {
                Stroke s;
                BasicStroke newStroke;
                // bufferGraphics is always set by the constructor, so this branch and the null
                // checks below are taken only if it is later cleared.
                if (Tableau.this.bufferGraphics == null) newStroke = ModifyStrokeDialog.dialoguer(Tableau.this.frame);
                else {
                    s = Tableau.this.bufferGraphics.getStroke();
                    if (s instanceof BasicStroke) {
                        newStroke = ModifyStrokeDialog.dialoguer(Tableau.this.frame, (BasicStroke) s);
                    } else newStroke = ModifyStrokeDialog.dialoguer(Tableau.this.frame);
                }
                // A null result means the dialog was closed without accepting, and the current
                // stroke is kept.
                if ((Tableau.this.bufferGraphics != null) && (newStroke != null)) Tableau.this.bufferGraphics.setStroke(newStroke);
            }

            boolean updateEnabled() {
                if ((Tableau.this.bufferGraphics == null) || !(Tableau.this.bufferGraphics.getStroke() instanceof BasicStroke)) {
                    this.setEnabled(false);
                    return false;
                } else {
                    this.setEnabled(true);
                    return true;
                }
            }

            // The enabled state is worked out again each time it is read, so the action follows
            // stroke changes without needing an event.
            public boolean isEnabled() {
                return updateEnabled();
            }
        };
        JButton boutonStroke = tb.add(strokeAct);
        tb.setFocusable(true);
        boutonStroke.setFocusable(true);
        // Enter runs the stroke action on the focused toolbar button, just as Space does.
        boutonStroke.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "sth");
        boutonStroke.getActionMap().put("sth", strokeAct);
        // Une action n'est liée à son raccourci que par un menu: Ctrl+L est lié ici à toute la fenêtre.
        boutonStroke.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) strokeAct.getValue(AbstractAction.ACCELERATOR_KEY), "sth");
        frame.getContentPane().add(tb, BorderLayout.NORTH);

        /** Gestion dessin avec la souris
         * Quand le bouton de la souris est cliquée sur le graphique.
         */
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                //Stocke la pos du clic.
                lastX = event.getX();
                lastY = event.getY();
                painting = true;// A partir de maintenant l'utilisateur dessine.
                // The color is picked up at each press, so a new color takes effect on the next
                // stroke rather than halfway through one.
                bufferGraphics.setColor(color);// Nouvelle couleur
            }

            @Override
            public void mouseReleased(MouseEvent event) { painting = false; }//Relâchement de la souris.
        });
        /** Tracé du pointage lorsque la souris bouge.
         *
         */
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                if (!painting) return;
                // The last point is saved before it is overwritten, so each drag event draws a
                // segment joined to the previous one with no gaps.
                int oldX = lastX;
                int oldY = lastY;
                //Stocke la pos actuelle du clic.
                lastX = event.getX();
                lastY = event.getY();

                // Trace une ligne entre les deux positions
                bufferGraphics.drawLine(oldX, oldY, lastX, lastY);
                repaint();//Réaffichage
            }
        });
        // Clearing with AlphaComposite.Clear makes every pixel transparent; the composite is then
        // set back to ordinary opaque drawing so strokes cover what lies beneath.
        bufferGraphics.setComposite(AlphaComposite.Clear);
        bufferGraphics.fillRect(0, 0, w, h);
        bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Raffraichissement de l'image.
     */
    protected void paintComponent(Graphics gc) {
        Graphics2D g2 = (Graphics2D) gc;
        g2.setPaint(bgcolor);
        Dimension size = getSize();
        // The background fills the whole component and the image is drawn over it, so its
        // transparent pixels show bgcolor.
        g2.fill(new Rectangle(0, 0, size.width, size.height));
        g2.drawImage(bufferedImage, 0, 0, null);
    }

    private void ouvrir(File file) {
        if (!readerFilter.accept(file)) {// Check si le fichier est une image correcte
            JOptionPane.showMessageDialog(this, "this is not a valid image file");
            return;
        }
        //lecture du fichier selectionné
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Impossible to open the file " + file.toString());
            return;
        }
        // Aucun lecteur n'a su décoder le fichier
        if (image == null) {
            JOptionPane.showMessageDialog(this, "Impossible to open the file " + file.toString());
            return;
        }
        // The canvas takes the size of the opened image, while the preferred size of the component
        // stays at its initial value.
        bufferedImage = image;
        // The old Graphics2D is released before a new one is made for the new image. The new one
        // starts with default stroke and composite, so an earlier stroke choice is lost.
        if (bufferGraphics != null) bufferGraphics.dispose();//Le graphics est détruit.
        bufferGraphics = bufferedImage.createGraphics();
        repaint();//On réaffiche l'image.
    }

    /**
     * On enregistre l'image actuelle dans le fichier donné.
     */
    private void save(File file) {
        if (file.isDirectory() || !writerFilter.accept(file)) {// On vérifie que c'est un fichier avec la bonne extension.
            JOptionPane.showMessageDialog(this, "this is not a valid image file");
            return;
        }
        String extension = null;
        String complete = file.getName();
        // The extension is taken after the last dot. For "a.PNG" index is 1 and the format becomes
        // "png"; a name that starts or ends with the dot leaves it null.
        int index = complete.lastIndexOf('.');
        if (index > 0 && index < complete.length() - 1)
            extension = complete.substring(index + 1).toLowerCase();
        // On va enregistrer l'image avec la bonne extension.
        try {
            // The format name comes from the file extension, so the written format matches the
            // chosen name.
            // ImageIO.write returns false when no writer takes this image type in this format.
            if (!ImageIO.write(bufferedImage, extension, file)) throw new IOException("no writer");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Impossible to save to the file " + file.toString());
            return;
        }
    }

    // On créer l'interface
    static void createGUI() {
        new Tableau(500, 500);
    }

    public static void main(String[] args) {
        // On lance l'interface graphique.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() { createGUI(); }
        });
    }
}
