/*
 * Collects credentials for HTTP or FTP server or proxy authentication in a modal option pane. A
 * caller sets an AuthenticationModel, and optionally a parent, then calls popup(). popup() runs
 * loadUI() to copy the model into the inner AuthenticationPanel, drop rows the model does not use
 * and install custom OK and cancel buttons. It then shows a titled dialog, blocks until it closes,
 * writes the field contents back into the model and returns one of the AUTH_* codes. The panel and
 * its fields are built once and reused by every popup.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import zalderex.transfer.client.util.Conf;

/**
 * This class is the pane for dialog server authentication
 * This pane is used to get username and password for authentication
 * for both HTTP server and FTP server
 * If you want to change the layout, you could get components from <code>AuthenticationPanel</code>
 */
public class AuthenticationPane extends JOptionPane {
    /** Authentication option of window is closed */
    public final static int AUTH_CLOSED_OPTION = 99;
    /** Authentication option of window is OK */
    public final static int AUTH_OK_OPTION = 100;
    /** Authentication option of window is cancel */
    public final static int AUTH_CANCEL_OPTION = 101;

    /**
     * Supplies every label, button text and title format used by the pane and its inner panel.
     */
    private Conf conf = null;
    /**
     * Set as the option pane's message on each popup; its rows are removed in loadUI and are never
     * added back.
     */
    private AuthenticationPanel message = null;
    /**
     * Must be set before popup(), since loadUI() and popup() read and write it without a null
     * check.
     */
    private AuthenticationModel model = null;
    /**
     * Rebuilt by each popup(); both button actions dispose it after storing their result value.
     */
    private JDialog dialog = null;

    /**
     * Only used as the second title format argument; the pane never changes it, so callers raise
     * it between retries.
     */
    private int attempt = 1;

    /**
     * When still null at popup time, it is replaced by the pane's own getParent() and kept for
     * later popups.
     */
    private Container parent = null;

    /** The username field's listener from the last popup, replaced at the next one */
    private KeyAdapter usernameListener = null;

    /**
     * conf is assigned before the panel is built because initComponents() reads label texts from
     * it through the outer instance.
     */
    public AuthenticationPane(Conf conf){
        super();
        this.conf = conf;
        message = new AuthenticationPanel();
    }

    public void setParent(Container parent){
        this.parent = parent;
    }

    public void setAuthenticationModel(AuthenticationModel model){
        this.model = model;
    }

    public AuthenticationModel getAuthenticationModel(){
        return model;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    /**
     * Shows either the editable server field or the read-only label, never both; loadUI puts the
     * same server text in each.
     */
    public void setServerEditable(boolean b){
        message.getServerTextField().setVisible(b);
        message.getServerLabelValue().setVisible(!b);
    }

    /**
     * Fills the shared panel from the model and rebuilds the buttons; the removeX calls are
     * cumulative, so a row dropped for one model stays gone for later popups.
     */
    protected void loadUI(){
        message.getServerLabelValue().setText(model.getServer());
        message.getServerTextField().setText(model.getServer());

        message.getRealmLabelValue().setText(model.getRealm());
        message.getSchemeLabelValue().setText(model.getScheme());
        
        message.getUsernameTextField().setText(model.getUsername());

        // Skipped on a null password because the String constructor cannot take a null char array;
        // the field then keeps its previous text.
        if(model.getPassword() != null){
            message.getPasswordTextField().setText(new String(model.getPassword()));
        }

        // should we show domain
        message.getHostTextField().setText(model.getHost());
        message.getDomainTextField().setText(model.getDomain());
        // Domain and host rows are only for NTLM; with NTLM and a non-empty host only the host row
        // goes, so the user types just the domain while the host text is still written back.
        if(!model.isNTLM()){
            // not support NTLM, then remove domain and host components
            message.removeDomain();
            message.removeHost();
        } else {
            if(model.getHost() != null && model.getHost().length() > 0)
                message.removeHost();
        }

        // not HTTP authentication
        if(!model.isHttp()){
            // Scheme and realm only make sense for HTTP authentication, so FTP prompts drop both
            // rows.
            message.removeScheme();
            message.removeRealm();
        }

        
        // close whole dialog when a user press the keys.
        AbstractAction yesAction = new AbstractAction() {
            // The value is stored before dispose so that popup(), resuming after setVisible, reads
            // AUTH_OK_OPTION.
            public void actionPerformed(ActionEvent event){
                setValue(new Integer(AUTH_OK_OPTION));
                dialog.dispose();
            }
        };
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "AUTH_YES_OPTION"); //$NON-NLS-1$
        getActionMap().put("AUTH_YES_OPTION", yesAction); //$NON-NLS-1$
        
        // The button follows the action, so a disabled OK also keeps Enter from confirming.
        final JButton okButton = new JButton(yesAction);
        // The resource text replaces the action's empty name as the button label.
        okButton.setText(conf.getResource("authentication.confirm.yes")); //$NON-NLS-1$

        // JOptionPane only support OK and Cancel option,
        // how to solve it is disabling OK button when username is empty
        String us = conf.getResource("authentication.username.empty"); //$NON-NLS-1$
        // Unless the resource equals "allowed" (any case), an empty username keeps OK disabled:
        // e.g. a blank field starts disabled, typing "a" makes keyReleased see length 1 and enable
        // it, and deleting it disables it again.
        if(us == null || !us.equalsIgnoreCase("allowed")){ //$NON-NLS-1$
            // a username is needed unless empty usernames are allowed
            if(message.getUsernameTextField().getText().length() == 0){
                yesAction.setEnabled(false);
            }
            // The same text field is reused across popups, so the previous listener, which points
            // at an older action, is removed first; on the first popup it is null and nothing is
            // removed.
            message.getUsernameTextField().removeKeyListener(usernameListener);
            usernameListener = new KeyAdapter() { //Disable the default button if there is no user string
                    public void keyReleased(KeyEvent e) {
                        JTextField textField = (JTextField) e.getSource();
                        if (textField.getText().length() <= 0) {
                            yesAction.setEnabled(false);
                        } else {
                            yesAction.setEnabled(true);
                        }
                    }
                };
            message.getUsernameTextField().addKeyListener(usernameListener);
        }

        // Cancel stores AUTH_CANCEL_OPTION before closing, mirroring the OK action.
        final JButton noButton = new JButton(conf.getResource("authentication.confirm.no")); //$NON-NLS-1$
        noButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event){
                setValue(new Integer(AUTH_CANCEL_OPTION));
                dialog.dispose();
            }
        });

        // These two custom buttons replace the option pane's own buttons, which is why the option
        // type is left as DEFAULT_OPTION.
        Object[] options = new Object[2];
        options[0]=okButton;
        options[1]=noButton;

        setMessage(message);
        setOptions(options);
        setMessageType(JOptionPane.QUESTION_MESSAGE);
        setOptionType(JOptionPane.DEFAULT_OPTION);
    }

    /**
     * Returns AUTH_OK_OPTION or AUTH_CANCEL_OPTION from the buttons; closing the window leaves a
     * value that is not an Integer, so AUTH_CLOSED_OPTION is returned.
     */
    public int popup(){
        // to prepare ui component
        loadUI();
        // popup a dialog
        int value = AUTH_CLOSED_OPTION;
        String typeStr = "FTP";
        if(model.isHttp()){
            typeStr = "HTTP";
        }
        // Title arguments are the protocol and the attempt, e.g. {"HTTP", 2} for a second HTTP
        // try; the proxy format is chosen when the model is a proxy.
        Object[] args = {typeStr, new Integer(attempt)};
        String title = null;
        if(model.isProxy()){
            title = conf.getFormattedMessage(conf.getResource("authentication.title.proxy"), args); //$NON-NLS-1$
        }else{
            title = conf.getFormattedMessage(conf.getResource("authentication.title"), args); //$NON-NLS-1$
        }        
        
        // centralize the dialog
        if(parent == null) parent = getParent();
        dialog = createDialog(parent, title);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // createDialog returns a modal dialog, so this call blocks until a button action or the
        // window close disposes it.
        dialog.setVisible(true);

        // The instanceof test also covers a null value, so a window-closed dialog falls through to
        // AUTH_CLOSED_OPTION.
        if(getValue() != null && getValue() instanceof Integer){
            value = ((Integer)getValue()).intValue();
        }

        // modify username and password
        model.setUsername(message.getUsernameTextField().getText());
        model.setPassword(message.getPasswordTextField().getPassword());

        model.setDomain(message.getDomainTextField().getText());
        model.setHost(message.getHostTextField().getText());
        model.setServer(message.getServerTextField().getText());
        
        return value;
    }

    /**
     * Grid-bag form whose rows can be dropped with the removeX methods; the getters expose the
     * components so a caller can rearrange them.
     */
    public class AuthenticationPanel extends JPanel{
        public AuthenticationPanel(){
            super();
            initComponents();
        }

        public void removeScheme(){
            remove(schemeLabel);
            remove(schemeLabelValue);
        }

        public void removeRealm(){
            remove(realmLabel);
            remove(realmLabelValue);
        }

        public void removeDomain(){
            remove(domainLabel);
            remove(domainTextField);
        }

        public void removeHost(){
            remove(hostLabel);
            remove(hostTextField);
        }


        public JTextField getDomainTextField() {
            return domainTextField;
        }

        public JTextField getHostTextField() {
            return hostTextField;
        }

        public JPasswordField getPasswordTextField() {
            return passwordTextField;
        }

        public JLabel getRealmLabelValue() {
            return realmLabelValue;
        }

        public JLabel getSchemeLabelValue() {
            return schemeLabelValue;
        }

        public JLabel getServerLabelValue() {
            return serverLabelValue;
        }

        public JTextField getServerTextField() {
            return serverTextField;
        }

        public JTextField getUsernameTextField() {
            return usernameTextField;
        }

        /**
         * @param schemeLabelValue the schemeLabelValue to set
         */
        public void setSchemeLabelValue(JLabel schemeLabelValue) {
            this.schemeLabelValue = schemeLabelValue;
        }

        /**
         * @return the serverLabel
         */
        public JLabel getServerLabel() {
            return serverLabel;
        }

        /**
         * @param serverLabel the serverLabel to set
         */
        public void setServerLabel(JLabel serverLabel) {
            this.serverLabel = serverLabel;
        }

        /**
         * @param serverLabelValue the serverLabelValue to set
         */
        public void setServerLabelValue(JLabel serverLabelValue) {
            this.serverLabelValue = serverLabelValue;
        }

        /**
         * @return the usernameLabel
         */
        public JLabel getUsernameLabel() {
            return usernameLabel;
        }

        /**
         * @param usernameLabel the usernameLabel to set
         */
        public void setUsernameLabel(JLabel usernameLabel) {
            this.usernameLabel = usernameLabel;
        }

        /**
         * @param usernameTextField the usernameTextField to set
         */
        public void setUsernameTextField(JTextField usernameTextField) {
            this.usernameTextField = usernameTextField;
        }

        /**
         * Row order comes from each gridy rather than from the order of the add calls: server 0,
         * scheme 1, realm 2, username 3, password 4, domain 5, host 6.
         */
        private void initComponents() {
        serverLabel = new JLabel();
        serverLabelValue = new JLabel();
        serverTextField = new JTextField();
        schemeLabel = new JLabel();
        schemeLabelValue = new JLabel();
        usernameLabel = new JLabel();
        usernameTextField = new JTextField();
        passwordLabel = new JLabel();
        passwordTextField = new JPasswordField();
        hostLabel = new JLabel();
        hostTextField = new JTextField();
        domainLabel = new JLabel();
        domainTextField = new JTextField();
        realmLabel = new JLabel();
        realmLabelValue = new JLabel();

        //======== this ========
        setLayout(new GridBagLayout());

        //---- serverLabel ----
        serverLabel.setText(conf.getResource("authentication.server")); //$NON-NLS-1$
        // RELATIVE positions put the server label, its value label and the hidden text field in
        // successive cells of the first row.
        add(serverLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 2, 2, 2), 0, 0));
        add(serverLabelValue, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 2, 2, 2), 0, 0));

        //---- serverTextField ----
        serverTextField.setVisible(false);
        add(serverTextField, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 2, 2, 2), 0, 0));

        //---- schemeLabel ----
        schemeLabel.setText(conf.getResource("authentication.scheme")); //$NON-NLS-1$
        add(schemeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 2, 2, 2), 0, 0));
        add(schemeLabelValue, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(2, 2, 2, 2), 0, 0));

        String msg = conf.getResource("authentication.username"); //$NON-NLS-1$
        // When the label resource is absent, the username field is still created, filled by loadUI
        // and read back by popup, but it is never placed on the panel.
        if(msg != null){// the username row is only shown when its label is configured
            //---- usernameLabel ----
            usernameLabel.setText(msg);
            add(usernameLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(12, 4, 4, 4), 0, 0));
            // Only the username and password fields get a horizontal weight of 1.0, so they take
            // the extra width when the dialog grows.
            add(usernameTextField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(12, 4, 4, 4), 0, 0));
        }

        //---- passwordLabel ----
        passwordLabel.setText(conf.getResource("authentication.password")); //$NON-NLS-1$
        add(passwordLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(4, 4, 4, 4), 0, 0));
        add(passwordTextField, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(4, 4, 4, 4), 0, 0));

        //---- hostLabel ----
        hostLabel.setText(conf.getResource("authentication.host")); //$NON-NLS-1$
        add(hostLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(4, 4, 4, 4), 0, 0));
        add(hostTextField, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(4, 4, 4, 4), 0, 0));

        //---- domainLabel ----
        domainLabel.setText(conf.getResource("authentication.domain")); //$NON-NLS-1$
        add(domainLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(4, 4, 4, 4), 0, 0));
        add(domainTextField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(4, 4, 4, 4), 0, 0));

        //---- realmLabel ----
        realmLabel.setText(conf.getResource("authentication.realm")); //$NON-NLS-1$
        add(realmLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(2, 2, 2, 2), 0, 0));
        add(realmLabelValue, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(2, 2, 2, 2), 0, 0));
    }

    private JLabel serverLabel;
    private JLabel serverLabelValue;
    private JTextField serverTextField;
    private JLabel schemeLabel;
    private JLabel schemeLabelValue;
    private JLabel usernameLabel;
    private JTextField usernameTextField;
    private JLabel passwordLabel;
    private JPasswordField passwordTextField;
    private JLabel hostLabel;
    private JTextField hostTextField;
    private JLabel domainLabel;
    private JTextField domainTextField;
    private JLabel realmLabel;
    private JLabel realmLabelValue;
    }

}
