/*
 * Offers English and Romanian as two grouped radio buttons, preselects the one that matches the
 * saved Locale setting, and writes the selection back when the Options dialog saves. The
 * constructor reads the setting only once. onSaveConfiguration stores whichever button is selected
 * at the moment of saving.
 */
package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import md.cts.moldsign.clientcardmanager.properties.PropertiesLoader;

/**
 * The language tab of the Options dialog. The choice is stored in the "Locale" settings and applies at the next start.
 */
@SuppressWarnings("serial")
public class LanguageConfigurationPanel extends JPanel implements ConfigurationSaveInterface {

    private final JRadioButton rbEnglish = new JRadioButton("English");
    private final JRadioButton rbRomanian = new JRadioButton("Română");

    public LanguageConfigurationPanel() {
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder(bundle.getString("languageconfiguration.label.language")));
        ButtonGroup group = new ButtonGroup();
        group.add(rbEnglish);
        group.add(rbRomanian);
        add(rbEnglish);
        add(rbRomanian);
        add(new JLabel(bundle.getString("languageconfiguration.label.restart")));
        // A missing Locale setting defaults to empty and falls to English below, as does any value
        // other than ro.
        String locale = PropertiesLoader.getProperties("Locale").getProperty("Locale", "");
        if ("ro".equals(locale)) {
            rbRomanian.setSelected(true);
        } else {
            rbEnglish.setSelected(true);
        }
    }

    @Override
    public void onSaveConfiguration() {
        // Locale.ENGLISH.getLanguage() gives en, so the stored value is always either ro or en.
        String locale = rbRomanian.isSelected() ? "ro" : Locale.ENGLISH.getLanguage();
        PropertiesLoader.setProperty("Locale", "Locale", locale);
    }
}
