/*
 * Swing window for editing one radio-module profile of fifteen AT settings and moving it between
 * the form, ".xbp" property files and a module on a serial port. getProperties reads the form into
 * a Properties keyed by AT code, and setProperties writes such a map back into the widgets;
 * between them they scale SP by ten and turn each pin check box into "2" or "0". Save stores
 * getProperties to a file, open loads a file and hands it to setProperties, upload sends each
 * entry as an AT command followed by WR, and download queries each code and feeds the answers to
 * setProperties. A profile read from a classpath resource fills the form at construction and
 * serves as the default layer for the maps built by getProperties and download. The port and baud
 * selections on the toolbar are read again at every transfer, and the port list is rebuilt from
 * the serial-port enumeration at startup and on refresh.
 */
package tellanix;

import com.rapplogic.xbee.api.AtCommand;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.util.ByteUtils;

import gnu.io.CommPortIdentifier;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Holds the form widgets as fields plus two shared pieces of state, the default profile and a
 * lazily built file chooser. Handlers never read widgets directly for transfers; they go through
 * getProperties and setProperties, so a new setting needs a widget, one line in each of those two
 * methods and, for download, an entry in its code list.
 */
public class JMainFrame extends javax.swing.JFrame {

    /**
     * Timeout in milliseconds passed to every sendSynchronous call, so each single AT command may
     * wait up to 10 s for its reply before the call fails.
     */
    public static final int WAIT_ON_RESPONSE = 10000;
    /**
     * Created on first use by initFileChooser and then kept, so the open and save dialogs share
     * one instance and reopen in the folder the user last visited.
     */
    private JFileChooser fileChooser;
    /**
     * Shared by all handlers; main configures log4j from a file before the first frame is built,
     * so messages logged here follow that configuration.
     */
    private static Logger logger = Logger.getLogger(JMainFrame.class);
    /**
     * Loaded once in the constructor and never changed afterwards; it is both the initial form
     * content and the default layer behind the maps from getProperties and download.
     */
    private Properties defaultProperties;

    /** Creates new form JMainFrame */
    public JMainFrame() {
        // Must run first, because every later step in the constructor touches widgets that only
        // exist once initComponents has created them.
        initComponents();
        // Replaces the four placeholder port entries set in initComponents with the serial ports
        // actually found.
        setSerialToolBar();

        // If the resource cannot be read, this returns an empty map, and setProperties then throws
        // while parsing its first numeric key; the resource must therefore supply every key
        // setProperties reads, in a form it can parse, or the constructor fails.
        defaultProperties = getDefaultProperties();
        // Applies the defaults to every widget, so the form opens with a complete profile rather
        // than with the generated initial spinner values.
        setProperties(defaultProperties);

        // Runs after pack inside initComponents has fixed the window size, so passing null centres
        // the finished window on the screen.
        setLocationRelativeTo(null);

        setTitle("XBee Manager");
        // The icon is looked up at the classpath root, the same place as the toolbar images.
        setIconImage(new ImageIcon(getClass().getResource("/TellaNix16.gif")).getImage());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jToolBar1 = new javax.swing.JToolBar();
        jButtonFileOpen = new javax.swing.JButton();
        jButtonFileSave = new javax.swing.JButton();
        jSeparator4 = new javax.swing.JToolBar.Separator();
        jButtonATMode = new javax.swing.JButton();
        jSeparator5 = new javax.swing.JToolBar.Separator();
        jButtonUpload = new javax.swing.JButton();
        jButtonDownload = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        jLabelPort = new javax.swing.JLabel();
        jComboBoxSerialPort = new javax.swing.JComboBox<>();
        jButtonRefreshSerial = new javax.swing.JButton();
        jLabelBaudrate = new javax.swing.JLabel();
        jComboBoxSerialBaudRate = new javax.swing.JComboBox<>();
        jPanel2 = new javax.swing.JPanel();
        jPanelSampling = new javax.swing.JPanel();
        jCheckBoxD0 = new javax.swing.JCheckBox();
        jCheckBoxD1 = new javax.swing.JCheckBox();
        jCheckBoxD2 = new javax.swing.JCheckBox();
        jCheckBoxD3 = new javax.swing.JCheckBox();
        jCheckBoxD4 = new javax.swing.JCheckBox();
        jCheckBoxD5 = new javax.swing.JCheckBox();
        jLabelIT = new javax.swing.JLabel();
        jSpinnerIT = new javax.swing.JSpinner();
        jLabelSR = new javax.swing.JLabel();
        jSpinnerIR = new javax.swing.JSpinner();
        jPanelCommunication = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jSpinnerMyID = new javax.swing.JSpinner();
        jSpinnerCH = new javax.swing.JSpinner();
        jLabel6 = new javax.swing.JLabel();
        jSpinnerPAN = new javax.swing.JSpinner();
        jComboBoxBaudrateXBee = new javax.swing.JComboBox<>();
        jLabel4 = new javax.swing.JLabel();
        jPanelEnergy = new javax.swing.JPanel();
        jLabelSP = new javax.swing.JLabel();
        jSpinnerSP = new javax.swing.JSpinner();
        jLabel7 = new javax.swing.JLabel();
        jComboBoxSM = new javax.swing.JComboBox<>();
        jTextFieldNI = new javax.swing.JTextField();
        jLabel8 = new javax.swing.JLabel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemFileOpen = new javax.swing.JMenuItem();
        jMenuItemFileSave = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemUpload = new javax.swing.JMenuItem();
        jMenuItemRetrieve = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemExit = new javax.swing.JMenuItem();

        // Closing the window ends the whole JVM, the same effect as the Exit menu item.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        // The window keeps the size pack computes from the layouts below; the user cannot stretch
        // it.
        setResizable(false);

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        // Toolbar images are loaded from the classpath root; the menu items further down reuse the
        // same image files for matching actions.
        jButtonFileOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/openFile.png"))); // NOI18N
        jButtonFileOpen.setToolTipText("Open configuration from file ...");
        jButtonFileOpen.setFocusable(false);
        jButtonFileOpen.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonFileOpen.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonFileOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileOpenActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonFileOpen);

        jButtonFileSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/saveFile.png"))); // NOI18N
        jButtonFileSave.setToolTipText("Save configuration to file ...");
        jButtonFileSave.setFocusable(false);
        jButtonFileSave.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonFileSave.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonFileSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileSaveActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonFileSave);
        jToolBar1.add(jSeparator4);

        jButtonATMode.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at.png"))); // NOI18N
        jButtonATMode.setToolTipText("Set API Mode");
        jButtonATMode.setFocusable(false);
        jButtonATMode.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonATMode.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonATMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonATModeActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonATMode);
        jToolBar1.add(jSeparator5);

        jButtonUpload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/upload.png"))); // NOI18N
        jButtonUpload.setToolTipText("Upload configuration to XBee ...");
        jButtonUpload.setFocusable(false);
        jButtonUpload.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonUpload.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUploadActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonUpload);

        jButtonDownload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/download.png"))); // NOI18N
        jButtonDownload.setToolTipText("Download configuration from XBee");
        jButtonDownload.setFocusable(false);
        jButtonDownload.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDownload.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDownloadActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonDownload);
        jToolBar1.add(jSeparator3);

        jLabelPort.setText("Port:");
        jLabelPort.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4));
        jToolBar1.add(jLabelPort);

        // Placeholder entries only; the constructor swaps this model for the detected port names
        // through setSerialToolBar before the window is shown.
        jComboBoxSerialPort.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxSerialPort.setMaximumSize(new java.awt.Dimension(90, 22));
        jToolBar1.add(jComboBoxSerialPort);

        jButtonRefreshSerial.setIcon(new javax.swing.ImageIcon(getClass().getResource("/refresh.png"))); // NOI18N
        jButtonRefreshSerial.setFocusable(false);
        jButtonRefreshSerial.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonRefreshSerial.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jButtonRefreshSerial.setMaximumSize(new java.awt.Dimension(22, 22));
        jButtonRefreshSerial.setPreferredSize(new java.awt.Dimension(22, 22));
        jButtonRefreshSerial.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonRefreshSerial.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRefreshSerialActionPerformed(evt);
            }
        });
        jToolBar1.add(jButtonRefreshSerial);

        jLabelBaudrate.setText("Baudrate:");
        jLabelBaudrate.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4));
        jToolBar1.add(jLabelBaudrate);

        // Baud rate used to open the serial link for upload, download and setATMode;
        // getSelectedBaudRate parses the chosen text with Integer.valueOf, so every entry must
        // stay a plain decimal number.
        jComboBoxSerialBaudRate.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "38400", "9600" }));
        jComboBoxSerialBaudRate.setMaximumSize(new java.awt.Dimension(60, 22));
        jToolBar1.add(jComboBoxSerialBaudRate);

        jPanelSampling.setBorder(javax.swing.BorderFactory.createTitledBorder("Sampling"));

        // The six check boxes are labelled PIN 1 to PIN 6 but stand for D0 to D5; each tooltip
        // shows the key that getProperties writes for it.
        jCheckBoxD0.setText("PIN 1");
        jCheckBoxD0.setToolTipText("D0");

        jCheckBoxD1.setText("PIN 2");
        jCheckBoxD1.setToolTipText("D1");

        jCheckBoxD2.setText("PIN 3");
        jCheckBoxD2.setToolTipText("D2");

        jCheckBoxD3.setText("PIN 4");
        jCheckBoxD3.setToolTipText("D3");

        jCheckBoxD4.setText("PIN 5");
        jCheckBoxD4.setToolTipText("D4");

        jCheckBoxD5.setText("PIN 6");
        jCheckBoxD5.setToolTipText("D5");

        jLabelIT.setText("Number of Samples:");
        jLabelIT.setToolTipText("IT");

        // Samples setting IT: range 1 to 255, starting at 2; its value goes into the map
        // unchanged.
        jSpinnerIT.setModel(new javax.swing.SpinnerNumberModel(2, 1, 255, 1));

        jLabelSR.setText("Sample Rate [msec]:");
        jLabelSR.setToolTipText("IR");

        // Sample rate IR in milliseconds: 0 to 65535 in steps of 10, also copied to and from the
        // map without scaling.
        jSpinnerIR.setModel(new javax.swing.SpinnerNumberModel(0, 0, 65535, 10));

        javax.swing.GroupLayout jPanelSamplingLayout = new javax.swing.GroupLayout(jPanelSampling);
        jPanelSampling.setLayout(jPanelSamplingLayout);
        jPanelSamplingLayout.setHorizontalGroup(
            jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSamplingLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxD0)
                    .addComponent(jCheckBoxD1)
                    .addComponent(jCheckBoxD2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxD3)
                    .addComponent(jCheckBoxD5)
                    .addComponent(jCheckBoxD4))
                .addGap(34, 34, 34)
                .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelSamplingLayout.createSequentialGroup()
                        .addComponent(jLabelSR)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSpinnerIR, javax.swing.GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE))
                    .addGroup(jPanelSamplingLayout.createSequentialGroup()
                        .addComponent(jLabelIT, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSpinnerIT, javax.swing.GroupLayout.PREFERRED_SIZE, 114, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(32, 32, 32))
        );
        jPanelSamplingLayout.setVerticalGroup(
            jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSamplingLayout.createSequentialGroup()
                .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelSamplingLayout.createSequentialGroup()
                        .addComponent(jCheckBoxD0)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jCheckBoxD1)
                            .addComponent(jCheckBoxD4))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jCheckBoxD2)
                            .addComponent(jCheckBoxD5)))
                    .addComponent(jCheckBoxD3)
                    .addGroup(jPanelSamplingLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jSpinnerIR, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelSR))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelSamplingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jSpinnerIT, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelIT))))
                .addContainerGap(9, Short.MAX_VALUE))
        );

        // Groups the channel, own address, PAN and module baud rate widgets.
        jPanelCommunication.setBorder(javax.swing.BorderFactory.createTitledBorder("Communication"));

        jLabel5.setText("Channel:");
        jLabel5.setToolTipText("CH");

        jLabel3.setText("MyId:");
        jLabel3.setToolTipText("MY");

        // Own address MY: 1 to 65535, so zero cannot be picked in the form.
        jSpinnerMyID.setModel(new javax.swing.SpinnerNumberModel(2, 1, 65535, 1));

        // Channel CH limited to 11 through 26, starting at 13.
        jSpinnerCH.setModel(new javax.swing.SpinnerNumberModel(13, 11, 26, 1));

        jLabel6.setText("PAN:");
        jLabel6.setToolTipText("ID");

        // PAN ID: 0 to 65535, starting at 10000.
        jSpinnerPAN.setModel(new javax.swing.SpinnerNumberModel(10000, 0, 65535, 1));

        // Module baud rate written as BD; the order matters, because setProperties selects index 0
        // for "38400" and index 1 for "9600".
        jComboBoxBaudrateXBee.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "38400", "9600" }));

        jLabel4.setText("Baudrate:");
        jLabel4.setToolTipText("BD");

        javax.swing.GroupLayout jPanelCommunicationLayout = new javax.swing.GroupLayout(jPanelCommunication);
        jPanelCommunication.setLayout(jPanelCommunicationLayout);
        jPanelCommunicationLayout.setHorizontalGroup(
            jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelCommunicationLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3)
                    .addComponent(jLabel5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jSpinnerMyID, javax.swing.GroupLayout.PREFERRED_SIZE, 62, Short.MAX_VALUE)
                    .addComponent(jSpinnerCH, javax.swing.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE))
                .addGap(26, 26, 26)
                .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanelCommunicationLayout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jComboBoxBaudrateXBee, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelCommunicationLayout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jSpinnerPAN)))
                .addGap(97, 97, 97))
        );
        jPanelCommunicationLayout.setVerticalGroup(
            jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelCommunicationLayout.createSequentialGroup()
                .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelCommunicationLayout.createSequentialGroup()
                        .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(jSpinnerCH, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(jSpinnerMyID, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanelCommunicationLayout.createSequentialGroup()
                        .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel6)
                            .addComponent(jSpinnerPAN, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelCommunicationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel4)
                            .addComponent(jComboBoxBaudrateXBee, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanelEnergy.setBorder(javax.swing.BorderFactory.createTitledBorder("Power "));

        jLabelSP.setText("Sleep Period [msec]:");
        jLabelSP.setToolTipText("SP");

        // Sleep period in milliseconds, 0 to 268000 in steps of 1000; after getProperties divides
        // by ten the map holds 0 to 26800.
        jSpinnerSP.setModel(new javax.swing.SpinnerNumberModel(0, 0, 268000, 1000));

        jLabel7.setText("Sleep Mode:");
        jLabel7.setToolTipText("SM");

        // The selected index is what getProperties writes as SM, so the six entries map to values
        // 0 to 5 by position; the "Reserved " entry holds index 3 so the later entries keep their
        // numbers.
        jComboBoxSM.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "No Sleep", "Pin Hibernate", "Pin Doze", "Reserved ", "Cyclic Sleep Remote", "Cyclic Sleep Pin WakeUp" }));

        javax.swing.GroupLayout jPanelEnergyLayout = new javax.swing.GroupLayout(jPanelEnergy);
        jPanelEnergy.setLayout(jPanelEnergyLayout);
        jPanelEnergyLayout.setHorizontalGroup(
            jPanelEnergyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelEnergyLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelEnergyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelEnergyLayout.createSequentialGroup()
                        .addComponent(jLabelSP, javax.swing.GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED))
                    .addGroup(jPanelEnergyLayout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addGap(43, 43, 43)))
                .addGroup(jPanelEnergyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSpinnerSP, javax.swing.GroupLayout.PREFERRED_SIZE, 161, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxSM, javax.swing.GroupLayout.PREFERRED_SIZE, 162, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(116, 116, 116))
        );
        jPanelEnergyLayout.setVerticalGroup(
            jPanelEnergyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelEnergyLayout.createSequentialGroup()
                .addGroup(jPanelEnergyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(jComboBoxSM, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelEnergyLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSP)
                    .addComponent(jSpinnerSP, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Free-text node identifier saved as NI; upload sends it as characters rather than as a
        // number.
        jTextFieldNI.setToolTipText("Optional Node Identifier");

        jLabel8.setText("Node Identifier:");
        jLabel8.setToolTipText("NI");

        // Stacks the NI row and the three titled panels in one column, which the frame layout then
        // places under the toolbar.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(9, 9, 9)
                        .addComponent(jLabel8)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFieldNI))
                    .addComponent(jPanelCommunication, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelSampling, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelEnergy, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldNI, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel8))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelCommunication, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelSampling, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelEnergy, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(29, Short.MAX_VALUE))
        );

        // Gives the power panel a screen-reader name that differs from its visible title.
        jPanelEnergy.getAccessibleContext().setAccessibleName("Low Power");

        // Every menu item below simply forwards to the matching toolbar handler, so both routes
        // behave the same.
        jMenuFile.setText("File");

        jMenuItemFileOpen.setIcon(new javax.swing.ImageIcon(getClass().getResource("/openFile.png"))); // NOI18N
        jMenuItemFileOpen.setText("File Open ...");
        jMenuItemFileOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemFileOpenActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemFileOpen);

        jMenuItemFileSave.setIcon(new javax.swing.ImageIcon(getClass().getResource("/saveFile.png"))); // NOI18N
        jMenuItemFileSave.setText("File Save ...");
        jMenuItemFileSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemFileSaveActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemFileSave);
        jMenuFile.add(jSeparator1);

        jMenuItemUpload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/upload.png"))); // NOI18N
        jMenuItemUpload.setText("Upload Profile");
        jMenuItemUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemUploadActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemUpload);

        jMenuItemRetrieve.setIcon(new javax.swing.ImageIcon(getClass().getResource("/download.png"))); // NOI18N
        jMenuItemRetrieve.setText("Retrieve Profile");
        jMenuItemRetrieve.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRetrieveActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemRetrieve);
        jMenuFile.add(jSeparator2);

        jMenuItemExit.setText("Exit");
        jMenuItemExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExitActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemExit);

        jMenuBar1.add(jMenuFile);

        setJMenuBar(jMenuBar1);

        // Frame layout: toolbar on top at full width, the settings panel below it at its preferred
        // size.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 436, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Sizes the window from the preferred sizes of the layouts; the constructor relies on this
        // when it centres the frame.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jMenuItemExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemExitActionPerformed
        // Ends the JVM straight away with status 0; no open serial link is held between actions,
        // so nothing is left to close here.
        System.exit(0);
    }//GEN-LAST:event_jMenuItemExitActionPerformed

    private void jButtonFileSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileSaveActionPerformed
        // Creates the shared chooser and its ".xbp" filter on first use.
        initFileChooser();
        Properties p = getProperties();
        // Proposes a name built from the current folder and the NI text, e.g. NI "node7" gives
        // "node7.xbp"; with an empty NI the proposal is just ".xbp".
        File f = new File(fileChooser.getCurrentDirectory() + File.separator + p.getProperty("NI") + ".xbp");
        fileChooser.setSelectedFile(f);

        // The user may type any other name; nothing appends the extension, so a file saved without
        // ".xbp" is later hidden by the open dialog's filter.
        int returnVal = fileChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            logger.debug("Saving: " + file.getName() + ".");
            // An existing file is only replaced after an explicit Yes; No or closing the prompt
            // leaves it untouched and ends the save.
            if (file.exists()) {
                int ret = javax.swing.JOptionPane.showConfirmDialog(this, "File " + file.getName() + " already exists. " + "Do you want to overwrite it ?", "XBee Manager",
                        javax.swing.JOptionPane.YES_NO_OPTION);
                if (ret != javax.swing.JOptionPane.YES_OPTION) {
                    logger.warn("Save command cancelled by user.");
                    return;
                }
            }

            BufferedOutputStream o = null;
            try {
                o = new BufferedOutputStream(new FileOutputStream(file));
                // store writes only the map's own entries, not its default layer, so the file
                // holds exactly the fifteen keys getProperties sets, after a comment line and a
                // timestamp.
                p.store(o, "XBEE Profile");
            } catch (IOException e) {
                logger.error(e.getMessage());
                JOptionPane.showMessageDialog(this, "Failed to save profile:\n" + e.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
            } finally {
                // The stream is closed on both the success and the failure path; an error while
                // closing is only logged, after any earlier error dialog.
                try {
                    if (o != null) {
                        o.close();
                    }
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }
        } else {
            logger.debug("Save command cancelled by user.");
        }
    }
    //GEN-LAST:event_jButtonFileSaveActionPerformed

    private void jButtonFileOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonFileOpenActionPerformed
        // Shares the chooser with save, so the dialog starts in the folder used last.
        initFileChooser();
        // A plain map with no default layer, so every key setProperties reads has to be present in
        // the chosen file.
        Properties p = new Properties();
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            logger.debug("Opening: " + file.getName() + ".");
            BufferedInputStream b = null;
            try {
                b = new BufferedInputStream(new FileInputStream(file));
                // A missing or bad key throws from setProperties, which leaves the fields before it
                // changed.
                p.load(b);
                setProperties(p);
            } catch (IOException | RuntimeException e) {
                logger.error(e.getMessage());
                // Shows the message of whatever was thrown, including the parse and missing-key
                // failures from setProperties.
                JOptionPane.showMessageDialog(this, "Failed to open profile:\n" + e.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
            } finally {
                try {
                    // Closes the stream whether loading worked or not; a close failure is logged
                    // and not shown.
                    if (b != null) {
                        b.close();
                    }
                } catch (IOException ex) {
                    logger.error(ex.getMessage());
                }
            }
        } else {
            logger.debug("Open command cancelled by user.");
        }


    }//GEN-LAST:event_jButtonFileOpenActionPerformed

    private void jButtonUploadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUploadActionPerformed
        // Created before the try block so that finally can close it even when open fails.
        XBee xbee = new XBee();
        try {
            // Uses the toolbar port and baud selections, not the module baud value on the form;
            // that value is only sent as the BD setting.
            xbee.open(getSelectedPort(), getSelectedBaudRate());
            // Snapshot of the form, with the default profile as its fallback layer.
            Properties p = getProperties();
            // propertyNames also lists keys that exist only in the default layer, so such keys are
            // uploaded too; the order follows the map's hashing, not the form.
            Enumeration e = p.propertyNames();
            AtCommandResponse response;
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                logger.debug("Key:" + key + ", Value:" + p.getProperty(key));
                
                AtCommand command = null;
                // NI is the only key sent as text; every other value has to parse as a decimal
                // integer.
                if (key.equals("NI")){
                    command = new AtCommand(key,ByteUtils.stringToIntArray(p.getProperty(key)));
                }else{
                    
                    // A non-numeric value makes Integer.valueOf throw, which lands in the catch
                    // below; for example a sleep period of 25000 ms on the form reaches here as
                    // "2500" and is packed into bytes from 2500.
                    command = new AtCommand(key, ByteUtils.convertInttoMultiByte(Integer.valueOf(p.getProperty(key))));
                }
                
                // Blocks until the reply arrives or WAIT_ON_RESPONSE elapses; the cast assumes the
                // reply to an AT command is an AtCommandResponse, and any other type throws into
                // the catch.
                response = (AtCommandResponse) xbee.sendSynchronous(command, WAIT_ON_RESPONSE);
                // The first rejected command stops the loop, so later keys are not sent and the
                // closing WR is skipped.
                if (response.isError()) {
                    logger.error("Error in sending command.");
                    JOptionPane.showMessageDialog(this, "Failed to upload profile.", this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // WR goes out only after every entry has been accepted, as the last step of a
            // successful upload.
            AtCommand command = new AtCommand("WR");
            response = (AtCommandResponse) xbee.sendSynchronous(command, WAIT_ON_RESPONSE);
            if (response.isError()) {
                logger.error("Error in sending command.");
                JOptionPane.showMessageDialog(this, "Failed to upload profile", this.getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            JOptionPane.showMessageDialog(this, "Upload finished.", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            logger.error(e.getMessage());
            JOptionPane.showMessageDialog(this, "Failed to upload profile:\n" + e.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on every exit path, including the early returns after an error reply.
            xbee.close();
        }
    }//GEN-LAST:event_jButtonUploadActionPerformed

    /**
     * With no serial port listed, getSelectedItem returns null and this throws; both upload and
     * download catch that and show it as a failure dialog.
     */
    private String getSelectedPort() {
        return jComboBoxSerialPort.getSelectedItem().toString();
    }

    /**
     * Parses the toolbar choice, e.g. "9600" gives 9600; the combo entries are fixed numeric
     * strings.
     */
    private Integer getSelectedBaudRate() {
        return Integer.valueOf(jComboBoxSerialBaudRate.getSelectedItem().toString());
    }

    private void jButtonDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonDownloadActionPerformed
        XBee xbee = new XBee();
        // Starts from the default profile as a fallback layer; each key below then gets its own
        // value from the module.
        Properties p = new Properties(defaultProperties);
        // The numeric codes queried in this order; NI is read separately afterwards because its
        // reply is text, not a number.
        String[] at = new String[]{"CH", "ID", "MY", "BD", "D0", "D1", "D2", "D3", "D4", "D5", "IT", "IR", "SP", "SM"};
        try {
            xbee.open(getSelectedPort(), getSelectedBaudRate());
            for (int i = 0; i < at.length; i++) {
                AtCommand command = new AtCommand(at[i]);
                AtCommandResponse response = (AtCommandResponse) xbee.sendSynchronous(command, WAIT_ON_RESPONSE);
                // An error reply aborts the whole download before setProperties runs, so the form
                // keeps its previous values.
                if (response.isError()) {
                    logger.error("Error in sending command.");
                    JOptionPane.showMessageDialog(this, "Failed to download profile", this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Turns the reply bytes into one integer and stores it as a decimal string, the
                // same form getProperties produces; for SP this is the module's raw value, which
                // setProperties multiplies by ten.
                int value = ByteUtils.convertMultiByteToInt(response.getValue());
                logger.debug("Key:" + at[i] + " Value:" + value);
                p.setProperty(at[i], String.valueOf(value));
            }
            AtCommand command = new AtCommand("NI");
            // Unlike the loop above, this reply is not checked with isError before its value is
            // used.
            AtCommandResponse response = (AtCommandResponse) xbee.sendSynchronous(command, WAIT_ON_RESPONSE);
            // Converts the reply bytes to characters to fill the node identifier field.
            String ni = ByteUtils.toString(response.getValue());
            p.setProperty("NI", ni);
            logger.debug("Key:NI Value:" + ni);
            // Applies everything at once; pin values come back checked only when the module
            // reports 2, and SP is scaled back to milliseconds, e.g. 100 becomes 1000.
            setProperties(p);
            JOptionPane.showMessageDialog(this, "Download finished.", this.getTitle(), JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            logger.error(e.getMessage());
            JOptionPane.showMessageDialog(this, "Failed to download profile:\n" + e.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
        } finally {
            // Closes the link on every path, including the early return after an error reply.
            xbee.close();
        }
    }//GEN-LAST:event_jButtonDownloadActionPerformed

    /**
     * Menu route to the same open logic as the toolbar button.
     */
    private void jMenuItemFileOpenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemFileOpenActionPerformed
        jButtonFileOpenActionPerformed(evt);
    }//GEN-LAST:event_jMenuItemFileOpenActionPerformed

    /**
     * Menu route to the same save logic as the toolbar button.
     */
    private void jMenuItemFileSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemFileSaveActionPerformed
        jButtonFileSaveActionPerformed(evt);
    }//GEN-LAST:event_jMenuItemFileSaveActionPerformed

    /**
     * Menu route to the same upload logic as the toolbar button.
     */
    private void jMenuItemUploadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemUploadActionPerformed
        jButtonUploadActionPerformed(evt);
    }//GEN-LAST:event_jMenuItemUploadActionPerformed

    /**
     * Menu route to the same download logic as the toolbar button.
     */
    private void jMenuItemRetrieveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRetrieveActionPerformed
        jButtonDownloadActionPerformed(evt);
    }//GEN-LAST:event_jMenuItemRetrieveActionPerformed

    private void jButtonRefreshSerialActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRefreshSerialActionPerformed
        // Rebuilds the port list; the new model selects its first entry, so any earlier choice is
        // not kept.
        setSerialToolBar();
    }//GEN-LAST:event_jButtonRefreshSerialActionPerformed

    private void jButtonATModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonATModeActionPerformed
        // Toolbar-only action; no menu item leads here.
        setATMode();
    }//GEN-LAST:event_jButtonATModeActionPerformed

    private void setATMode() {
        
            // Both links are declared outside the try so finally can close whichever one was
            // opened.
            SerialConnection con = null;
            XBee xbee = null;
            try {
                // Raw serial link on the toolbar port and baud, used before any API framing, to
                // type plain text commands.
                con = new SerialConnection(getSelectedPort(), getSelectedBaudRate());
                con.open();
                // The pauses before and after "+++" give the module the silent period it needs to
                // accept that sequence as a switch to command mode; the text written after the
                // second pause is taken as commands.
                Thread.sleep(1500);
                con.getOutputStream().write("+++".getBytes());
                Thread.sleep(1500);
                // All commands go in one carriage-return terminated line, separated by commas, as
                // the toolbar tooltip's API mode change.
                con.getOutputStream().write("ATAP2,WR,CN\r".getBytes());
                // The raw link is released before the XBee library opens the same port.
                con.closeConnection();
                xbee = new XBee();
                // Opening the library link at the same settings is the last step; a failure there,
                // like one in the raw writes, ends in the error dialog.
                xbee.open(getSelectedPort(), getSelectedBaudRate());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Failed to set AP Mode:\n" + ex.getMessage(), this.getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }finally{
                // Both links are closed on every path, whichever steps managed to run.
                if (con!=null) con.closeConnection();
                if (xbee!=null) xbee.close();
            }
      

    }

    private void initFileChooser() {
        // Builds the chooser only once, so the filter is installed a single time and later dialogs
        // reuse it.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();

            // The filter only shapes what the dialog lists; a typed file name is returned even if
            // it does not match.
            fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

                @Override
                public boolean accept(File f) {
                    // Folders pass, so the user can move through them. The match is case-sensitive,
                    // so only names ending exactly in lowercase ".xbp" pass the filter.
                    Pattern p = Pattern.compile("\\.xbp$");
                    return f.isDirectory() || (p.matcher(f.getName())).find();
                }

                @Override
                public String getDescription() {
                    // Label shown in the dialog's file type list.
                    return "XBee Profile";
                }
            });
        }

    }

    private Properties getProperties() {
        // The default profile backs this map, so lookups for keys not set below fall through to
        // it.
        Properties p = new Properties(defaultProperties);
        p.setProperty("NI", jTextFieldNI.getText());
        p.setProperty("CH", jSpinnerCH.getValue().toString());
        p.setProperty("MY", jSpinnerMyID.getValue().toString());
        p.setProperty("ID", jSpinnerPAN.getValue().toString());
        // The combo text, "38400" or "9600", is stored as is.
        p.setProperty("BD", jComboBoxBaudrateXBee.getSelectedItem().toString());

        // A checked box becomes "2" and an unchecked one "0"; setProperties reverses this by
        // testing for exactly 2.
        p.setProperty("D0", (jCheckBoxD0.isSelected()) ? "2" : "0");
        p.setProperty("D1", (jCheckBoxD1.isSelected()) ? "2" : "0");
        p.setProperty("D2", (jCheckBoxD2.isSelected()) ? "2" : "0");
        p.setProperty("D3", (jCheckBoxD3.isSelected()) ? "2" : "0");
        p.setProperty("D4", (jCheckBoxD4.isSelected()) ? "2" : "0");
        p.setProperty("D5", (jCheckBoxD5.isSelected()) ? "2" : "0");
        p.setProperty("IT", jSpinnerIT.getValue().toString());
        p.setProperty("IR", jSpinnerIR.getValue().toString());
        // The form shows SP in ms; the module counts it in units of 10 ms.
        p.setProperty("SP", String.valueOf((Integer) jSpinnerSP.getValue() / 10));

        // Stores the list position, 0 to 5, as the SM value.
        p.setProperty("SM", String.valueOf(jComboBoxSM.getSelectedIndex()));
        
        return p;
    }

    private void setProperties(Properties p) {
        // Each step below throws on a missing or malformed key, which stops the method with the
        // earlier widgets already changed.
        jTextFieldNI.setText(p.getProperty("NI"));
        // Integer.valueOf rejects a missing key (null) and any non-decimal text with
        // NumberFormatException.
        jSpinnerCH.setValue(Integer.valueOf(p.getProperty("CH")));
        jSpinnerPAN.setValue(Integer.valueOf(p.getProperty("ID")));
        jSpinnerMyID.setValue(Integer.valueOf(p.getProperty("MY")));
        // Only these two exact strings change the combo; any other BD value leaves the current
        // selection in place, and a missing BD throws NullPointerException here.
        if (p.getProperty("BD").equals("38400")) {
            jComboBoxBaudrateXBee.setSelectedIndex(0);
        } else if (p.getProperty("BD").equals("9600")) {
            jComboBoxBaudrateXBee.setSelectedIndex(1);
        }

        // The parsed value is unboxed and compared with 2, so any other value, e.g. "3", shows as
        // unchecked, and saving then writes "0".
        jCheckBoxD0.setSelected(Integer.valueOf(p.getProperty("D0")) == 0x02);
        jCheckBoxD1.setSelected(Integer.valueOf(p.getProperty("D1")) == 0x02);
        jCheckBoxD2.setSelected(Integer.valueOf(p.getProperty("D2")) == 0x02);
        jCheckBoxD3.setSelected(Integer.valueOf(p.getProperty("D3")) == 0x02);
        jCheckBoxD4.setSelected(Integer.valueOf(p.getProperty("D4")) == 0x02);
        jCheckBoxD5.setSelected(Integer.valueOf(p.getProperty("D5")) == 0x02);
        // IR and IT are set without scaling, the reverse of getProperties.
        jSpinnerIR.setValue(Integer.valueOf(p.getProperty("IR")));
        jSpinnerIT.setValue(Integer.valueOf(p.getProperty("IT")));

        // The number is used as the list position; a value outside 0 to 5 makes setSelectedIndex
        // throw IllegalArgumentException.
        jComboBoxSM.setSelectedIndex(Integer.valueOf(p.getProperty("SM")));
        // Turns the stored value back into milliseconds for the form, e.g. "2500" shows as 25000.
        jSpinnerSP.setValue(Integer.valueOf(p.getProperty("SP")) * 10);
    }

    private Properties getDefaultProperties() {
        InputStream f = null;
        // Whatever loads successfully here stays in this map and is what the method returns.
        Properties p = new Properties();
        try {
            // Absolute classpath path, looked up relative to this class's loader.
            f = new BufferedInputStream(this.getClass().getResourceAsStream("/tellanix/DefaultProfile.properties"));
            p.load(f);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
        } finally {
            try {
                f.close();
            } catch (IOException ex) {
                logger.error(ex.getMessage());
            }
            // Always hand back what was loaded, whatever went wrong.
            return p;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Serial Port">
    private List<String> getPortNames() {
        // Starting capacity only; the list grows to hold every serial port found.
        List<String> names = new ArrayList<>(10);
        // The enumeration also lists non-serial ports, which the type check below skips.
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = portEnum.nextElement();
            // Keeps serial ports only and records the system name that XBee.open and
            // SerialConnection accept.
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                names.add(portIdentifier.getName());
            }
        }
        return names;
    }

    private void setSerialToolBar() {
        // The name list becomes the model's items, and with at least one port the first one is
        // selected; an empty list leaves nothing selected.
        jComboBoxSerialPort.setModel(new DefaultComboBoxModel<>(this.getPortNames().toArray()));
    }

    
    
    
    // </editor-fold>
    
    
    class UploadTask extends SwingWorker<Void, Void> {

        /**
         * Does no work and returns at once.
         */
        @Override
        public Void doInBackground() {
           return null;
        }

        /**
         * SwingWorker runs this on the event thread after doInBackground ends; it only sounds the
         * system beep.
         */
        @Override
        public void done() {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Reads the logging setup from "log4j.properties" relative to the working directory,
        // before any frame exists so every logged message follows it.
        PropertyConfigurator.configure("log4j.properties");
        // Builds and shows the window on the Swing event thread, as all later handlers expect.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new JMainFrame().setVisible(true);
            }
        });
    }

    // <editor-fold defaultstate="collapsed" desc="Variables">
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButtonATMode;
    private javax.swing.JButton jButtonDownload;
    private javax.swing.JButton jButtonFileOpen;
    private javax.swing.JButton jButtonFileSave;
    private javax.swing.JButton jButtonRefreshSerial;
    private javax.swing.JButton jButtonUpload;
    private javax.swing.JCheckBox jCheckBoxD0;
    private javax.swing.JCheckBox jCheckBoxD1;
    private javax.swing.JCheckBox jCheckBoxD2;
    private javax.swing.JCheckBox jCheckBoxD3;
    private javax.swing.JCheckBox jCheckBoxD4;
    private javax.swing.JCheckBox jCheckBoxD5;
    private javax.swing.JComboBox jComboBoxBaudrateXBee;
    private javax.swing.JComboBox jComboBoxSM;
    private javax.swing.JComboBox jComboBoxSerialBaudRate;
    private javax.swing.JComboBox jComboBoxSerialPort;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabelBaudrate;
    private javax.swing.JLabel jLabelIT;
    private javax.swing.JLabel jLabelPort;
    private javax.swing.JLabel jLabelSP;
    private javax.swing.JLabel jLabelSR;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenuItem jMenuItemExit;
    private javax.swing.JMenuItem jMenuItemFileOpen;
    private javax.swing.JMenuItem jMenuItemFileSave;
    private javax.swing.JMenuItem jMenuItemRetrieve;
    private javax.swing.JMenuItem jMenuItemUpload;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanelCommunication;
    private javax.swing.JPanel jPanelEnergy;
    private javax.swing.JPanel jPanelSampling;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator3;
    private javax.swing.JToolBar.Separator jSeparator4;
    private javax.swing.JToolBar.Separator jSeparator5;
    private javax.swing.JSpinner jSpinnerCH;
    private javax.swing.JSpinner jSpinnerIR;
    private javax.swing.JSpinner jSpinnerIT;
    private javax.swing.JSpinner jSpinnerMyID;
    private javax.swing.JSpinner jSpinnerPAN;
    private javax.swing.JSpinner jSpinnerSP;
    private javax.swing.JTextField jTextFieldNI;
    private javax.swing.JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
}
