/*
 * Builds the settings sheet and the add-client sheet as Swing components styled from a Theme. Each
 * public builder stacks labelled rows in a one-column GridBagLayout using form, label, field and
 * gbc. Listeners keep user choices in widgets or in one-element arrays. The primary button copies
 * the values into a Settings or a new ClientDef and passes it to the caller's consumer. chrome
 * wraps each form in a rounded, scrollable panel with a heading and a footer, and choose opens the
 * file dialog behind the Browse buttons. Nothing is kept between calls; each call builds a fresh
 * component tree.
 */
package launcher.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import launcher.config.ClientDef;
import launcher.config.Settings;
import launcher.launch.JavaRuntime;

/**
 * Holds only static builders; the private constructor prevents instances.
 */
public final class Sheets {
    private Sheets() {
    }

    /**
     * Nothing in current changes until Save is clicked. Save then updates that same Settings
     * object in place and passes it to onSave. The tool buttons only run the given callbacks, and
     * parent and hint are used only by the Browse dialog.
     */
    public static JComponent settings(Theme theme, Settings current, JavaRuntime.Info runtime,
                                      Consumer<Settings> onSave, Runnable openConfig, Runnable openData,
                                      Runnable openLogs, Runnable copyDiagnostics, Runnable clearCache,
                                      Component parent, Path hint) {
        JPanel form = form();
        int row = 0;

        form.add(label(theme, "Memory"), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        JPanel memoryRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        memoryRow.setOpaque(false);
        int[] presets = {512, 768, 1024, 1536, 2048, 3072};
        // A zero or negative stored value starts the sheet at 768 MB. A stored value that matches
        // no preset stays in memory[0] with no chip highlighted until a chip is clicked. The
        // one-element array lets the listeners write the choice.
        int[] memory = {current.memoryMb > 0 ? current.memoryMb : 768};
        List<FlatButton> chips = new ArrayList<>();
        for (int preset : presets) {
            FlatButton chip = new FlatButton(theme, preset + " MB", FlatButton.Style.GHOST);
            chip.setChosen(preset == memory[0]);
            // chips holds all six buttons by the time any click happens, so each click highlights
            // its own chip and clears the rest, like a radio group.
            chip.addActionListener(_ignored -> {
                memory[0] = preset;
                for (FlatButton button : chips) {
                    button.setChosen(button == chip);
                }
            });
            chips.add(chip);
            memoryRow.add(chip);
        }
        form.add(memoryRow, gbc(row++, 0, new Insets(0, 0, 14, 0)));

        // Shows the detected runtime's label only when a runtime was given and found; otherwise
        // the heading is just Java.
        String runtimeLabel = runtime != null && runtime.found ? "Java  ·  " + runtime.label() : "Java";
        form.add(label(theme, runtimeLabel), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        JTextField javaPath = field(theme);
        // Shows the stored path only. An empty field means automatic, and the label above names
        // the detected version.
        javaPath.setText(current.javaPath != null ? current.javaPath : "");
        form.add(javaPath, gbc(row++, 0, new Insets(0, 0, 8, 0)));
        JPanel pathRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        pathRow.setOpaque(false);
        FlatButton browse = new FlatButton(theme, "Browse", FlatButton.Style.GHOST);
        browse.addActionListener(_ignored -> {
            // false means no file filter, so any file can be picked as the Java executable.
            Path chosen = choose(parent, "Choose java.exe", hint, false);
            if (chosen != null) {
                javaPath.setText(chosen.toString());
            }
        });
        FlatButton automatic = new FlatButton(theme, "Automatic", FlatButton.Style.GHOST);
        // Clearing the field is saved as an empty string, which the field's comment treats as
        // automatic.
        automatic.addActionListener(_ignored -> javaPath.setText(""));
        pathRow.add(browse);
        pathRow.add(automatic);
        form.add(pathRow, gbc(row++, 0, new Insets(0, 0, 14, 0)));

        form.add(label(theme, "Extra launch arguments"), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        JTextField extraArgs = field(theme);
        extraArgs.setText(current.extraArgs == null ? "" : current.extraArgs);
        form.add(extraArgs, gbc(row++, 0, new Insets(0, 0, 14, 0)));

        FlatButton close = new FlatButton(theme, "Close the launcher after the client starts",
                FlatButton.Style.GHOST, false, true);
        close.setChosen(current.closeOnLaunch);
        // Works as a checkbox: each click flips the chosen state, and Save reads that state.
        close.addActionListener(_ignored -> close.setChosen(!close.isChosen()));
        form.add(close, gbc(row++, 0, new Insets(0, 0, 16, 0)));

        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        tools.setOpaque(false);
        tools.add(action(theme, "Open config", openConfig));
        tools.add(action(theme, "Open data", openData));
        tools.add(action(theme, "Open logs", openLogs));
        tools.add(action(theme, "Copy diagnostics", copyDiagnostics));
        FlatButton cache = new FlatButton(theme, "Clear cache", FlatButton.Style.GHOST);
        // The first click only relabels the button Confirm, and the second click runs clearCache
        // and restores the label, so clearing always takes two clicks.
        cache.addActionListener(_ignored -> {
            if ("Confirm".equals(cache.getText())) {
                clearCache.run();
                cache.setText("Clear cache");
            } else {
                cache.setText("Confirm");
            }
        });
        tools.add(cache);
        form.add(tools, gbc(row++, 0, new Insets(0, 0, 8, 0)));

        JLabel location = new JLabel("Player settings stay in the user folder, so an update does not wipe them.");
        location.setFont(theme.small);
        location.setForeground(theme.muted);
        // Weight 1 on this last row takes up any spare height, which keeps the rows above packed
        // at the top.
        form.add(location, gbc(row, 1, new Insets(8, 0, 0, 0)));

        FlatButton save = new FlatButton(theme, "Save", FlatButton.Style.PRIMARY);
        // Text is trimmed before it is stored, so a field of blanks saves as an empty string.
        save.addActionListener(_ignored -> {
            current.memoryMb = memory[0];
            current.javaPath = javaPath.getText().trim();
            current.extraArgs = extraArgs.getText().trim();
            current.closeOnLaunch = close.isChosen();
            onSave.accept(current);
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(false);
        footer.add(save);
        return chrome(theme, "Settings", form, footer, save);
    }

    /**
     * Returns the add-client sheet. Add checks the input, builds a ClientDef marked userAdded and
     * passes it to save. Invalid input only sets the red error label and keeps the sheet as it is.
     */
    public static JComponent addClient(Theme theme, Consumer<ClientDef> save, Component parent, Path hint) {
        JPanel form = form();
        int row = 0;
        JTextField name = field(theme);
        JTextField revision = field(theme);
        JTextArea description = area(theme);
        JTextField jar = field(theme);
        JTextField download = field(theme);
        JTextField hash = field(theme);
        JTextField mainClass = field(theme);
        JTextField bootstrap = field(theme);
        JTextField javConfig = field(theme);
        JTextField worldTemplate = field(theme);
        // Starts with a template using {host} and {port} placeholders, so choosing Template mode
        // works without typing.
        worldTemplate.setText("--server={host}:{port}");
        // modes and modeLabels are index-aligned: chip i shows modeLabels[i] and stores modes[i].
        // mode[0] starts at none to match chip 0, which is chosen below.
        String[] modes = {"none", "host-port", "properties", "template"};
        String[] modeLabels = {"Don't pass", "Host and port", "System properties", "Template"};
        String[] mode = {"none"};
        List<FlatButton> modeButtons = new ArrayList<>();

        row = addField(theme, form, row, "Name", name);
        row = addField(theme, form, row, "Revision", revision);
        form.add(label(theme, "Description"), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        form.add(description, gbc(row++, 0, new Insets(0, 0, 12, 0)));
        form.add(label(theme, "Jar"), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        JPanel jarRow = new JPanel(new BorderLayout(8, 0));
        jarRow.setOpaque(false);
        jarRow.add(jar, BorderLayout.CENTER);
        FlatButton browse = new FlatButton(theme, "Browse", FlatButton.Style.GHOST);
        browse.addActionListener(_ignored -> {
            Path chosen = choose(parent, "Choose a client jar", hint, true);
            if (chosen != null) {
                jar.setText(chosen.toString());
            }
        });
        jarRow.add(browse, BorderLayout.EAST);
        form.add(jarRow, gbc(row++, 0, new Insets(0, 0, 12, 0)));
        row = addField(theme, form, row, "Download URL", download);
        row = addField(theme, form, row, "SHA-256", hash);
        row = addField(theme, form, row, "Main class", mainClass);
        row = addField(theme, form, row, "Bootstrap file or URL", bootstrap);
        row = addField(theme, form, row, "jav_config URL", javConfig);

        form.add(label(theme, "World arguments"), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        modeRow.setOpaque(false);
        for (int i = 0; i < modes.length; i++) {
            String value = modes[i];
            FlatButton chip = new FlatButton(theme, modeLabels[i], FlatButton.Style.GHOST);
            chip.setChosen(i == 0);
            chip.addActionListener(_ignored -> {
                mode[0] = value;
                for (FlatButton button : modeButtons) {
                    button.setChosen(button == chip);
                }
            });
            modeButtons.add(chip);
            modeRow.add(chip);
        }
        form.add(modeRow, gbc(row++, 0, new Insets(0, 0, 12, 0)));
        row = addField(theme, form, row, "Template", worldTemplate);

        // A single space rather than an empty string keeps the label's height reserved, so showing
        // an error does not shift the layout.
        JLabel error = new JLabel(" ");
        error.setFont(theme.small);
        error.setForeground(theme.danger);
        form.add(error, gbc(row, 1, new Insets(0, 0, 0, 0)));

        FlatButton add = new FlatButton(theme, "Add client", FlatButton.Style.PRIMARY);
        add.addActionListener(_ignored -> {
            // Checks run in order and stop at the first failure. A name is required, and at least
            // one source is needed: a jar, a download URL or a bootstrap entry.
            if (name.getText().isBlank()) {
                error.setText("Name is required.");
                return;
            }
            if (jar.getText().isBlank() && download.getText().isBlank() && bootstrap.getText().isBlank()) {
                error.setText("Add a jar, a download URL, or a bootstrap file.");
                return;
            }
            // Fields left blank are stored as empty strings. normalize runs on the client before
            // it reaches the consumer.
            ClientDef client = new ClientDef();
            client.userAdded = true;
            client.name = name.getText().trim();
            client.revision = revision.getText().trim();
            client.description = description.getText().trim();
            client.jar = jar.getText().trim();
            client.url = download.getText().trim();
            client.sha256 = hash.getText().trim();
            client.mainClass = mainClass.getText().trim();
            client.bootstrap = bootstrap.getText().trim();
            client.javConfig = javConfig.getText().trim();
            client.worldArgs = mode[0];
            client.worldArgTemplate = worldTemplate.getText().trim();
            client.normalize();
            save.accept(client);
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(false);
        footer.add(add);
        return chrome(theme, "Add a client", form, footer, add);
    }

    /**
     * Places a label and its field on two consecutive rows and returns the next free row; for
     * example, row 0 puts the label at 0 and the field at 1, then returns 2.
     */
    private static int addField(Theme theme, JPanel form, int row, String name, JComponent field) {
        form.add(label(theme, name), gbc(row++, 0, new Insets(0, 0, 6, 0)));
        form.add(field, gbc(row++, 0, new Insets(0, 0, 12, 0)));
        return row;
    }

    /**
     * Wraps body in a scroll pane between a heading and the footer and sets a fixed preferred size
     * for the sheet.
     */
    private static JComponent chrome(Theme theme, String title, JComponent body, JComponent footer, FlatButton primary) {
        // Paints its own rounded fill and outline. setOpaque(false) below lets the parent show
        // through the corners.
        JPanel sheet = new JPanel(new BorderLayout(0, 12)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Draws on a copy of the Graphics so the quality hints and color set here do not
                // leak; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();
                Ui.quality(g);
                g.setColor(theme.surface);
                // Width and height minus 1 keep the outline inside the component's bounds.
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
                g.setColor(theme.line);
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
                g.dispose();
            }
        };
        sheet.setOpaque(false);
        sheet.setBorder(BorderFactory.createEmptyBorder(18, 20, 16, 20));

        JLabel heading = new JLabel(title);
        heading.setFont(theme.title);
        heading.setForeground(theme.text);

        JScrollPane scroll = Ui.scroll(theme, body, true);

        sheet.add(heading, BorderLayout.NORTH);
        sheet.add(scroll, BorderLayout.CENTER);
        sheet.add(footer, BorderLayout.SOUTH);
        // Height is 120 plus the form and footer heights, clamped to 280..560. For example, a
        // 300-pixel body and a 40-pixel footer give 460, and a 600-pixel body gives 760, capped to
        // 560 with the rest scrolled.
        int wanted = 120 + body.getPreferredSize().height + footer.getPreferredSize().height;
        sheet.setPreferredSize(new Dimension(540, Math.min(560, Math.max(280, wanted))));
        // Exposes the primary button under the client property defaultButton.
        sheet.putClientProperty("defaultButton", primary);
        return sheet;
    }

    private static JPanel form() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        return form;
    }

    private static JLabel label(Theme theme, String text) {
        JLabel label = new JLabel(text);
        label.setFont(theme.small);
        label.setForeground(theme.muted);
        return label;
    }

    private static JTextField field(Theme theme) {
        JTextField field = new JTextField();
        style(theme, field);
        return field;
    }

    private static JTextArea area(Theme theme) {
        JTextArea area = new JTextArea(2, 20);
        style(theme, area);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return area;
    }

    /**
     * Applies the same colors, padding and line border to single-line fields and text areas, and
     * sets caret and selection colors on either kind.
     */
    private static void style(Theme theme, JComponent field) {
        field.setFont(theme.body);
        field.setForeground(theme.text);
        field.setBackground(theme.card);
        field.setOpaque(true);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.line),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        if (field instanceof JTextField text) {
            text.setCaretColor(theme.text);
            text.setSelectionColor(theme.accent);
            text.setSelectedTextColor(theme.accentInk);
        }
        if (field instanceof JTextArea text) {
            text.setCaretColor(theme.text);
            text.setSelectionColor(theme.accent);
            text.setSelectedTextColor(theme.accentInk);
        }
    }

    private static FlatButton action(Theme theme, String text, Runnable action) {
        FlatButton button = new FlatButton(theme, text, FlatButton.Style.GHOST);
        button.addActionListener(_ignored -> action.run());
        return button;
    }

    /**
     * Every row sits in column 0, fills the width and hugs the left. Only weightY varies, and 1 is
     * passed just for the last row of a sheet.
     */
    private static GridBagConstraints gbc(int row, double weightY, Insets insets) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.weightx = 1;
        constraints.weighty = weightY;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = insets;
        return constraints;
    }

    private static Path choose(Component parent, String title, Path hint, boolean jars) {
        // The chooser is shown in the system look and feel; the previous one is restored afterwards.
        LookAndFeel was = UIManager.getLookAndFeel();
        try {
            // A failure to switch is ignored, so the chooser still opens in the current look and
            // feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        try {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(title);
            if (hint != null) {
                chooser.setCurrentDirectory(hint.toFile());
            }
            if (jars) {
                chooser.setFileFilter(new FileNameExtensionFilter("Client jar", "jar"));
            }
            // Cancel, close or an approved dialog with no file all return null, and callers then
            // leave their field unchanged.
            if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return null;
            }
            return chooser.getSelectedFile().toPath();
        } finally {
            try {
                // Runs in finally so the earlier look and feel comes back even if the dialog
                // throws; a failure to restore is ignored.
                UIManager.setLookAndFeel(was);
            } catch (Exception ignored) {
            }
        }
    }
}
