/*
 * Shows a modal Swing dialog for editing the command module PDA settings, which live as config_
 * fields statically imported from ConfiguratorStates_CommandModulePDA. open builds one instance
 * into the static dlg and blocks in setVisible until close hides it, then disposes it. The other
 * static methods act on that instance and do nothing while dlg is null. populate copies the shared
 * config_ values into the widgets. Each widget handler writes its value back to a config_ field,
 * sets changeDetected and usually calls populate again, so the shared fields stay the source of
 * what is shown.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA;

import static au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.*;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Graphics to support the command module (PDA) configuration. 
 */
public class DlgConfigureFirmwareCommandModulePDA extends JDialog 
{
  private static final long serialVersionUID = 1L;

  /**
   * Builds all widgets through initComponents; open uses this Frame variant.
   */
  public DlgConfigureFirmwareCommandModulePDA( Frame owner ) 
  {
    super(owner);
    initComponents();
  }
  
  /**
   * Same as the Frame constructor, but an instance made this way is not stored in dlg, and its
   * handlers still reach widgets through dlg.
   */
  public DlgConfigureFirmwareCommandModulePDA( Dialog owner) 
  {
    super(owner);
    initComponents();
  }
  

  /**
   * The instance every static method works on; open replaces it on each call, and nothing in this
   * class sets it back to null.
   */
  private static DlgConfigureFirmwareCommandModulePDA dlg = null;

  /**
   * initComponents makes the dialog modal, so setVisible(true) blocks until the dialog is hidden,
   * for example by close from the Cancel action; dispose then releases the window while dlg keeps
   * the reference.
   */
  public static void open( Frame owner )
  {
    dlg = new DlgConfigureFirmwareCommandModulePDA( owner );
    dlg.setVisible( true );
    dlg.dispose();
  }
  
  /**
   * Hiding the modal dialog is what lets the blocked setVisible call in open return.
   */
  public static void close() 
  {
    if ( dlg != null ) dlg.setVisible( false );
  }
  
  /**
   * Reports whether the dialog open made is showing; once close has hidden it, it is false.
   */
  public static Boolean isOpen() 
  {
    if ( dlg == null ) return false;
    return dlg.isVisible();
  }
  
  /**
   * Enables or disables every input widget together. Passing true also re-enables the roller
   * diameter and kph/mph widgets for an ENG dyno type, so populate has to run afterwards to
   * disable them again.
   */
  public static void activateSelections( Boolean state )
  {
    if ( dlg != null ) 
    {
      dlg.DAPRadioButton.setEnabled(state);  
      dlg.IPAQRadioButton.setEnabled(state);
      dlg.ARCHERRadioButton.setEnabled(state);
      dlg.chassisRadioButton.setEnabled(state);
      dlg.bikeRadioButton.setEnabled(state);
      dlg.engineRadioButton.setEnabled(state);
      dlg.labelMaxKPH.setEnabled(state);
      dlg.labelMaxMPH.setEnabled(state);
      dlg.labelMaxRPM.setEnabled(state);
      dlg.text_Max_kph.setEnabled(state);
      dlg.text_Max_mph.setEnabled(state);
      dlg.text_Max_rpm.setEnabled(state);
      dlg.DemoModeCheckBox.setEnabled(state);
      dlg.RollerDiameterTextField.setEnabled(state);
      dlg.BluetoothAddressTextField.setEnabled(state);
    }
  }

  /**
   * Only the Factory Defaults button is touched; Cancel and Apply keep their current state.
   */
  public static void activateControlButtons( Boolean state )
  {
    if ( dlg != null ) 
    {
      dlg.factoryDefaultsButton.setEnabled(state);
    }
  }

  /**
   * Lets outside code gate Apply separately from the other buttons.
   */
  public static void activateApplyButton( Boolean state )
  {
    if ( dlg != null ) 
    {
      dlg.applyButton.setEnabled(state);
    }
  }

  
  /**
   * Radio buttons are chosen by switching on config_ModelType and config_DynoType; a value outside
   * the listed cases selects no new button. Numbers are shown with toString, so a kph entered as
   * "200" comes back as "200.0" after Double.valueOf, while rpm, stored from Integer.valueOf,
   * shows "5000" unchanged.
   */
  public static void populate() 
  {
    if ( dlg != null )
    {
      dlg.DAPRadioButton.setSelected(false);  
      dlg.IPAQRadioButton.setSelected(false);  
      dlg.ARCHERRadioButton.setSelected(false);  
      switch ( config_ModelType ) 
      {
        case DAP: 
          dlg.DAPRadioButton.setSelected(true);
          break; 
        case Archer:
          dlg.ARCHERRadioButton.setSelected(true);
          break;
        case IPAQ:
          dlg.IPAQRadioButton.setSelected(true);
          break;
        default:
          break;
      }
      
      dlg.chassisRadioButton.setSelected(false);
      dlg.bikeRadioButton.setSelected(false);
      dlg.engineRadioButton.setSelected(false);
      switch ( config_DynoType ) 
      {
        case CHS: 
          dlg.chassisRadioButton.setSelected(true);
          break; 
        case MCY:
          dlg.bikeRadioButton.setSelected(true);
          break;
        case ENG:
          dlg.engineRadioButton.setSelected(true);
          break;
        default:
          break;
      }
      
      dlg.text_Max_kph.setText(config_MaxSpeed_kph.toString());
      dlg.text_Max_mph.setText(config_MaxSpeed_mph.toString());
      dlg.text_Max_rpm.setText(config_MaxSpeed_rpm.toString());
      // Only the value 1 ticks the box; 0 or any other value clears it.
      if ( config_DemoMode == 1 ) dlg.DemoModeCheckBox.setSelected(true);
      else dlg.DemoModeCheckBox.setSelected(false);
      dlg.RollerDiameterTextField.setText(config_RollerDiameter.toString());
      dlg.BluetoothAddressTextField.setText(config_Bluetooth);
      
      // For ENG the roller diameter and the kph/mph widgets are disabled, while rpm stays enabled
      // for every type; this runs last so it overrides the widget states set just above.
      boolean isEngine = config_DynoType == DynoTypes.ENG;
      
      dlg.RollerDiameterTextField.setEnabled(!isEngine);
      dlg.labelMaxKPH.setEnabled(!isEngine);
      dlg.labelMaxMPH.setEnabled(!isEngine);
      dlg.text_Max_kph.setEnabled(!isEngine);
      dlg.text_Max_mph.setEnabled(!isEngine);
    }
  }

  
  // ===========================================

  private void ARCHERRadioButtonClicked() 
  {
    // Model-type handlers only record the choice and mark a change; the ButtonGroup already shows
    // the selection, so populate is not needed.
    config_ModelType = ModelTypes.Archer;
    changeDetected = true;
  }
  
  private void IPAQRadioButtonClicked() 
  {
    config_ModelType = ModelTypes.IPAQ;
    changeDetected = true;
  }
  
  private void DAPRadioButtonClicked() 
  {
    config_ModelType = ModelTypes.DAP;
    changeDetected = true;
  }

  /**
   * Runs after a mouse click or the space bar has toggled the box, so isSelected gives the new
   * state. Ticking shows a warning dialog before storing 1 in config_DemoMode; unticking stores 0
   * with no prompt. Both paths set changeDetected.
   */
  private void DemoModeCheckBoxActionPerformed(ActionEvent e) 
  {
    if (dlg.DemoModeCheckBox.isSelected()) 
    {
      JOptionPane.showMessageDialog(this, "Demo Mode ... Applying this setting will disable PDA communications.", "Warning", JOptionPane.INFORMATION_MESSAGE);
      config_DemoMode = 1;
      changeDetected = true;
    }
    else
    {
      config_DemoMode = 0;
      changeDetected = true;
    }
  }
  
  /**
   * Any key other than Enter turns the field pink to show that its text is not yet stored; Enter
   * fires the action handler instead, which turns it white again.
   */
  private void text_Max_kphKeyTyped(KeyEvent e) 
  {
    if ( e.getKeyChar() != KeyEvent.VK_ENTER ) dlg.text_Max_kph.setBackground(Color.PINK);
  }

  /**
   * Enter commits the text; an empty field, or text that Double.valueOf rejects, is ignored and
   * stays pink with config_MaxSpeed_kph unchanged. Otherwise the field turns white and populate
   * rewrites every field from the shared values.
   */
  private void text_Max_kphActionPerformed(ActionEvent e) 
  {
    if ( dlg.text_Max_kph.getText().length() != 0 ) 
    {
      try { config_MaxSpeed_kph = Double.valueOf(dlg.text_Max_kph.getText()); }
      catch ( NumberFormatException ex ) { return; }
      dlg.text_Max_kph.setBackground(Color.WHITE);
      populate();
      changeDetected = true;
    }
  }
  
  /**
   * Same pink-until-Enter pattern as the kph field.
   */
  private void text_Max_mphKeyTyped(KeyEvent e) 
  {
    if ( e.getKeyChar() != KeyEvent.VK_ENTER ) dlg.text_Max_mph.setBackground(Color.PINK);
  }
  
  /**
   * Same commit path as the kph handler, storing into config_MaxSpeed_mph.
   */
  private void text_Max_mphActionPerformed(ActionEvent e) 
  {
    if ( dlg.text_Max_mph.getText().length() != 0 ) 
    {
      try { config_MaxSpeed_mph = Double.valueOf(dlg.text_Max_mph.getText()); }
      catch ( NumberFormatException ex ) { return; }
      dlg.text_Max_mph.setBackground(Color.WHITE);
      populate();
      changeDetected = true;
    }
  }

  /**
   * Same pink-until-Enter pattern as the kph field.
   */
  private void text_Max_rpmKeyTyped(KeyEvent e) 
  {
    if ( e.getKeyChar() != KeyEvent.VK_ENTER ) dlg.text_Max_rpm.setBackground(Color.PINK);
  }
  
  /**
   * Parses with Integer.valueOf, so a decimal such as "5000.5" is rejected like other text that
   * does not parse: the field stays pink and config_MaxSpeed_rpm is left as it was.
   */
  private void text_Max_rpmActionPerformed(ActionEvent e) 
  {
    if ( dlg.text_Max_rpm.getText().length() != 0 ) 
    {
      try { config_MaxSpeed_rpm = Integer.valueOf(dlg.text_Max_rpm.getText()); }
      catch ( NumberFormatException ex ) { return; }
      dlg.text_Max_rpm.setBackground(Color.WHITE);
      populate();
      changeDetected = true;
    }
  }

  /**
   * Same pink-until-Enter pattern as the speed fields.
   */
  private void RollerDiameterTextFieldKeyTyped(KeyEvent e) 
  {
    if ( e.getKeyChar() != KeyEvent.VK_ENTER ) dlg.RollerDiameterTextField.setBackground(Color.PINK);
  }

  /**
   * Commits the diameter as a Double; empty or unparsable text is ignored, and populate
   * redisplays the value, e.g. "218" becomes "218.0".
   */
  private void RollerDiameterTextFieldActionPerformed(ActionEvent e) 
  {
    if ( dlg.RollerDiameterTextField.getText().length() != 0 ) 
    {
      try { config_RollerDiameter = Double.valueOf(dlg.RollerDiameterTextField.getText()); }
      catch ( NumberFormatException ex ) { return; }
      dlg.RollerDiameterTextField.setBackground(Color.WHITE);
      populate();
      changeDetected = true;
    }
  }

  /**
   * Same pink-until-Enter pattern as the other text fields.
   */
  private void BluetoothAddressTextFieldKeyTyped(KeyEvent e) 
  {
    if ( e.getKeyChar() != KeyEvent.VK_ENTER ) dlg.BluetoothAddressTextField.setBackground(Color.PINK);
  }

  /**
   * Accepts only length 17, taken as already delimited, or length 12, taken as bare hex digits;
   * any other length is ignored and the field stays pink. A 17-character entry is stored
   * uppercased without checking its separators.
   */
  private void BluetoothAddressTextFieldActionPerformed(ActionEvent e) 
  {
    if ( (dlg.BluetoothAddressTextField.getText().length() == 17) || (dlg.BluetoothAddressTextField.getText().length() == 12))
    {
      dlg.BluetoothAddressTextField.setBackground(Color.WHITE);
      if ( dlg.BluetoothAddressTextField.getText().length() == 17 ) 
      {
        config_Bluetooth = dlg.BluetoothAddressTextField.getText().toUpperCase();
      }
      else // no delimiters
      {
        // parse and then delimit with colons
        config_Bluetooth = dlg.BluetoothAddressTextField.getText().substring(0, 2)
                   + ":" + dlg.BluetoothAddressTextField.getText().substring(2, 4) + ":"
                   + dlg.BluetoothAddressTextField.getText().substring(4, 6) + ":"
                   + dlg.BluetoothAddressTextField.getText().substring(6, 8) + ":"
                   + dlg.BluetoothAddressTextField.getText().substring(8, 10) + ":"
                   + dlg.BluetoothAddressTextField.getText().substring(10, 12);
        // Uppercasing after the join gives, e.g., "001a7dda7113" -> "00:1a:7d:da:71:13" ->
        // "00:1A:7D:DA:71:13".
        config_Bluetooth = config_Bluetooth.toUpperCase();
      }
      // populate writes the normalised address back, so the field now shows the colon form.
      populate();
      changeDetected = true;
    }
  }


  /**
   * Switching dyno type replaces the three speed limits and the roller diameter with per-type
   * values from the getConfiguratorFile_ getters, discarding any edits made to them. ENG sets the
   * diameter to 0.0 without asking the getter. populate then shows the new values and applies the
   * ENG enable rule.
   */
  private void setDynoType(DynoTypes dynoType)
  {
    config_DynoType = dynoType;
    config_MaxSpeed_kph = getConfiguratorFile_MaxSpeed_kph(config_DynoType);
    config_MaxSpeed_mph = getConfiguratorFile_MaxSpeed_mph(config_DynoType);
    config_MaxSpeed_rpm = getConfiguratorFile_MaxSpeed_rpm(config_DynoType);
    config_RollerDiameter = (dynoType == DynoTypes.ENG) ? 0.0 : getConfiguratorFile_RollerDiameter(config_DynoType).doubleValue();
    populate();
    changeDetected = true;
  }
  
  /**
   * Each dyno-type button goes through setDynoType, so the per-type values reload whenever the
   * type is clicked.
   */
  private void chassisRadioButtonClicked() 
  {
    setDynoType(DynoTypes.CHS);
  }
  
  private void bikeRadioButtonClicked() 
  {
    setDynoType(DynoTypes.MCY);
  }
  
  private void engineRadioButtonClicked() 
  {
    setDynoType(DynoTypes.ENG);
  }


  /**
   * Cancel hides the dialog through close, which ends the blocking setVisible in open; config_
   * values already changed by the handlers are left as they are.
   */
  private class cancelButton_Click extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    private cancelButton_Click()
    {
      // NAME supplies the button text once the action is set on the button.
      putValue( NAME, "Cancel" );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
      close();
    }
  }

  /**
   * Apply only raises the shared applyButtonPressed flag; this class neither reads it nor closes
   * the dialog.
   */
  private class applyButton_Click extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    private applyButton_Click()
    {
      putValue( NAME, "Apply" );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
      applyButtonPressed = true;
    }
  }

  /**
   * Resets the shared values with loadFactoryDefaults, shows them through populate, and marks a
   * change.
   */
  private class factoryDefaultsButton_Click extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    private factoryDefaultsButton_Click()
    {
      putValue( NAME, "Factory Defaults" );
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
      loadFactoryDefaults();
      populate();
      changeDetected = true;
   }
  }

  // ===========================================
  private void initComponents()
  { 
    // Every widget and the three Action objects are created before any layout work, so the later
    // steps can add and bind them in any order.
    dialogPane = new JPanel();
    contentPanel = new JPanel();
    PDAModel = new JPanel();
    DAPRadioButton = new JRadioButton();
    IPAQRadioButton = new JRadioButton();
    ARCHERRadioButton = new JRadioButton();
    DynoType = new JPanel();
    chassisRadioButton = new JRadioButton();
    bikeRadioButton = new JRadioButton();
    engineRadioButton = new JRadioButton();
    labelMaxKPH = new JLabel();
    labelMaxMPH = new JLabel();
    labelMaxRPM = new JLabel();
    text_Max_kph = new JTextField();
    text_Max_mph = new JTextField();
    text_Max_rpm = new JTextField();
    SelectionPanel1 = new JPanel();
    RollerDiameter = new JPanel();
    RollerDiameterTextField = new JTextField();
    DemoMode = new JPanel();
    DemoModeCheckBox = new JCheckBox();
    SelectionPanel2 = new JPanel();
    BluetoothAddress = new JPanel();
    BluetoothAddressTextField = new JTextField();
    buttonBar = new JPanel();
    factoryDefaultsButton = new JButton();
    cancelButton = new JButton();
    applyButton = new JButton();
    cancelButton_Click = new cancelButton_Click();
    applyButton_Click = new applyButton_Click();
    factoryDefaultsButton_Click = new factoryDefaultsButton_Click();

    //======== this ========
    CellConstraints cc = new CellConstraints();
    // Being modal is what makes open block until the dialog is hidden; always-on-top keeps it
    // above its owner.
    setModal(true);
    setAlwaysOnTop(true);
    setTitle("  Configurator - Command Module PDA");
    setResizable(false);
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    //======== dialogPane ========
    dialogPane.setBorder(Borders.DIALOG_BORDER);
    dialogPane.setLayout(new BorderLayout());

    //======== contentPanel ========
    contentPanel.setLayout(new FormLayout(
      ColumnSpec.decodeSpecs("224dlu"),
      new RowSpec[] {
        new RowSpec(RowSpec.FILL, Sizes.dluY(35), 0),
        FormFactory.LINE_GAP_ROWSPEC,
        new RowSpec(RowSpec.FILL, Sizes.dluY(70), 0),
        FormFactory.LINE_GAP_ROWSPEC,
        new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0),
        FormFactory.LINE_GAP_ROWSPEC,
        new RowSpec(RowSpec.FILL, Sizes.dluY(35), 0)}));

    //======== PDAModel ========
    {
      PDAModel.setBorder(new TitledBorder("PDA Model"));
      // Five columns: the three model buttons sit in columns 1, 3 and 5, separated by 5dlu gaps.
      PDAModel.setLayout(new FormLayout(
        "50dlu, left:5dlu, 50dlu, left:5dlu, 50dlu",
        "default"));

      //---- DAPRadioButton ----
      DAPRadioButton.setAction(null);
      DAPRadioButton.setText("DAP");
      DAPRadioButton.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e)
        { 
          DAPRadioButtonClicked();
        }});
      PDAModel.add(DAPRadioButton, cc.xy(1, 1));

      //---- IPAQRadioButton ----
      IPAQRadioButton.setAction(null);
      IPAQRadioButton.setText("IPaq");
      IPAQRadioButton.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e)
        { 
          IPAQRadioButtonClicked();
        }});
      PDAModel.add(IPAQRadioButton, cc.xy(3, 1));

      //---- ARCHERRadioButton ----
      ARCHERRadioButton.setAction(null);
      ARCHERRadioButton.setText("Archer");
      ARCHERRadioButton.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e)
        { 
          ARCHERRadioButtonClicked();
        }});
      PDAModel.add(ARCHERRadioButton, cc.xy(5, 1));
    }
    // contentPanel has one 224dlu column; PDAModel takes row 1, DynoType row 3, SelectionPanel1
    // row 5 and SelectionPanel2 row 7, with line-gap rows between them.
    contentPanel.add(PDAModel, cc.xy(1, 1));

    //======== DynoType ========
    {
      DynoType.setBorder(new TitledBorder("Dyno Type"));
      // Row 1 holds the type buttons, row 2 the labels bottom-aligned above row 3, and row 3 the
      // matching text fields in the same columns; the fourth 50dlu column holds nothing.
      DynoType.setLayout(new FormLayout(
        "50dlu, left:5dlu, 50dlu, left:5dlu, 50dlu, left:5dlu, 50dlu",
        "default, 15dlu, default"));

      //---- chassisRadioButton ----
      chassisRadioButton.setText("Chassis");
      chassisRadioButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { 
          chassisRadioButtonClicked();
        }});
      DynoType.add(chassisRadioButton, cc.xy(1, 1));

      //---- bikeRadioButton ----
      bikeRadioButton.setText("Bike");
      bikeRadioButton.setSelectedIcon(null);
      bikeRadioButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { 
          bikeRadioButtonClicked();
        }});
      DynoType.add(bikeRadioButton, cc.xy(3, 1));

      //---- engineRadioButton ----
      engineRadioButton.setText("Engine");
      engineRadioButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        { 
          engineRadioButtonClicked();
        }});
      DynoType.add(engineRadioButton, cc.xy(5, 1));

      //---- labelMaxKPH ----
      labelMaxKPH.setText("Max kph");
      DynoType.add(labelMaxKPH, cc.xywh(1, 2, 1, 1, CellConstraints.CENTER, CellConstraints.BOTTOM));

      //---- labelMaxMPH ----
      labelMaxMPH.setText("Max mph");
      DynoType.add(labelMaxMPH, cc.xywh(3, 2, 1, 1, CellConstraints.CENTER, CellConstraints.BOTTOM));

      //---- labelMaxRPM ----
      labelMaxRPM.setText("Max rpm");
      DynoType.add(labelMaxRPM, cc.xywh(5, 2, 1, 1, CellConstraints.CENTER, CellConstraints.BOTTOM));

      //---- text_Max_kph ----
      text_Max_kph.setText("200");
      // The texts set here show only until populate overwrites them from the shared values.
      text_Max_kph.setHorizontalAlignment(SwingConstants.RIGHT);
      text_Max_kph.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          text_Max_kphActionPerformed(e);
        }});
      text_Max_kph.addKeyListener(new KeyAdapter() {
        public void keyTyped(KeyEvent e)
        {
          text_Max_kphKeyTyped(e);
        }});
      DynoType.add(text_Max_kph, cc.xywh(1, 3, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT));

      //---- text_Max_mph ----
      text_Max_mph.setText("124");
      text_Max_mph.setHorizontalAlignment(SwingConstants.RIGHT);
      text_Max_mph.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          text_Max_mphActionPerformed(e);
        }});
      text_Max_mph.addKeyListener(new KeyAdapter() {
        public void keyTyped(KeyEvent e)
        {
          text_Max_mphKeyTyped(e);
        }});
      DynoType.add(text_Max_mph, cc.xywh(3, 3, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT));

      //---- text_Max_rpm ----
      text_Max_rpm.setText("5000");
      text_Max_rpm.setHorizontalAlignment(SwingConstants.RIGHT);
      text_Max_rpm.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e)
        { 
          text_Max_rpmActionPerformed(e);
        }});
      text_Max_rpm.addKeyListener(new KeyAdapter() 
      {
        public void keyTyped(KeyEvent e)
        { 
          text_Max_rpmKeyTyped(e);
        }});
      
      DynoType.add(text_Max_rpm, cc.xy(5, 3));
    }
    contentPanel.add(DynoType, cc.xywh(1, 3, 1, 1, CellConstraints.DEFAULT, CellConstraints.TOP));

    //======== SelectionPanel1 ========
    {
      // The two outer 100dlu columns hold the boxes, and the growing middle column pushes them to
      // opposite sides.
      SelectionPanel1.setLayout(new FormLayout(
        "100dlu, default:grow, 100dlu",
        "35dlu"));

      //======== RollerDiameter ========
      {
        RollerDiameter.setBorder(new TitledBorder("Roller Diameter (mm)"));
        RollerDiameter.setLayout(new FormLayout(
          "5dlu, 75dlu",
          "default"));

        //---- RollerDiameterTextField ----
        RollerDiameterTextField.setText("218.0");
        RollerDiameterTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        RollerDiameterTextField.addActionListener(new ActionListener() 
        {
          public void actionPerformed(ActionEvent e)
          { 
            RollerDiameterTextFieldActionPerformed(e);
          }});
        RollerDiameterTextField.addKeyListener(new KeyAdapter() 
        {
          public void keyTyped(KeyEvent e)
          { 
            RollerDiameterTextFieldKeyTyped(e);
          }});
        RollerDiameter.add(RollerDiameterTextField, cc.xywh(2, 1, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT));
      }
      SelectionPanel1.add(RollerDiameter, cc.xy(1, 1));

      //======== DemoMode ========
      {
        DemoMode.setBorder(new TitledBorder("Demo Mode"));
        DemoMode.setLayout(new FormLayout(
          "3dlu, 2dlu, default",
          "default"));

        //---- DemoModeCheckBox ----
        DemoModeCheckBox.setText("Active");
        DemoModeCheckBox.addActionListener(new ActionListener() 
        {
          public void actionPerformed(ActionEvent e)
          { 
            DemoModeCheckBoxActionPerformed(e);
          }});
        DemoMode.add(DemoModeCheckBox, cc.xy(3, 1));
      }
      SelectionPanel1.add(DemoMode, cc.xy(3, 1));
    }
    contentPanel.add(SelectionPanel1, cc.xy(1, 5));

    //======== SelectionPanel2 ========
    {
      SelectionPanel2.setLayout(new FormLayout(
        "100dlu, default:grow, 100dlu",
        "35dlu"));

      //======== BluetoothAddress ========
      {
        BluetoothAddress.setBorder(new TitledBorder("Bluetooth Address"));
        BluetoothAddress.setLayout(new FormLayout(
          "2dlu, 85dlu",
          "default"));

        //---- BluetoothAddressTextField ----
        BluetoothAddressTextField.setText("00:00:00:00:00:00");
        // A fixed-width font keeps the characters of the colon-separated address evenly spaced.
        BluetoothAddressTextField.setFont(new Font("Courier New", Font.PLAIN, 11));
        BluetoothAddressTextField.setHorizontalAlignment(SwingConstants.CENTER);
        BluetoothAddressTextField.addActionListener(new ActionListener() 
        {
          public void actionPerformed(ActionEvent e)
          { 
            BluetoothAddressTextFieldActionPerformed(e);
          }});
        BluetoothAddressTextField.addKeyListener(new KeyAdapter() 
        {
          public void keyTyped(KeyEvent e)
          { 
            BluetoothAddressTextFieldKeyTyped(e);
          }});
        BluetoothAddress.add(BluetoothAddressTextField, cc.xywh(2, 1, 1, 1, CellConstraints.FILL, CellConstraints.DEFAULT));
      }
      // Only the right column is used, so the address box lines up under the Demo Mode box.
      SelectionPanel2.add(BluetoothAddress, cc.xy(3, 1));
    }
    contentPanel.add(SelectionPanel2, cc.xy(1, 7));
    dialogPane.add(contentPanel, BorderLayout.CENTER);

    //======== buttonBar ========
    buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
    // Column 3 is glue, so the buttons in columns 4, 6 and 8 sit at the right edge; column 2 holds
    // nothing.
    buttonBar.setLayout(new FormLayout(new ColumnSpec[] {
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      FormFactory.DEFAULT_COLSPEC,
      FormFactory.GLUE_COLSPEC,
      new ColumnSpec(Sizes.dluX(75)),
      FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
      new ColumnSpec(Sizes.dluX(50)),
      new ColumnSpec(ColumnSpec.LEFT, Sizes.DLUX3, 0),
      new ColumnSpec(Sizes.dluX(50))},
      RowSpec.decodeSpecs("pref")));

    //---- factoryDefaultsButton ----
    factoryDefaultsButton.setAction(factoryDefaultsButton_Click);
    buttonBar.add(factoryDefaultsButton, cc.xy(4, 1));

    //---- cancelButton ----
    cancelButton.setAction(cancelButton_Click);
    buttonBar.add(cancelButton, cc.xy(6, 1));

    //---- applyButton ----
    applyButton.setAction(applyButton_Click);
    buttonBar.add(applyButton, cc.xy(8, 1));
    dialogPane.add(buttonBar, BorderLayout.SOUTH);
    contentPane.add(dialogPane, BorderLayout.CENTER);
    setSize(365, 375);
    // Passing null centres the fixed 365x375 window on the screen.
    setLocationRelativeTo(null);

    //---- buttonGroup1 ----
    ButtonGroup buttonGroup1 = new ButtonGroup();
    // Each group makes its set of radio buttons mutually exclusive; the groups are locals, kept
    // reachable through the buttons' models.
    buttonGroup1.add(DAPRadioButton);
    buttonGroup1.add(IPAQRadioButton);
    buttonGroup1.add(ARCHERRadioButton);

    //---- buttonGroup2 ----
    ButtonGroup buttonGroup2 = new ButtonGroup();
    buttonGroup2.add(chassisRadioButton);
    buttonGroup2.add(engineRadioButton);
    buttonGroup2.add(bikeRadioButton);
  }

  // ===========================================
  private JPanel dialogPane;
  /**
   * Widget fields are assigned only in initComponents and read by the static methods through dlg.
   */
  private JPanel contentPanel;
  private JPanel PDAModel;
  private JRadioButton DAPRadioButton;
  private JRadioButton IPAQRadioButton;
  private JRadioButton ARCHERRadioButton;
  private JPanel DynoType;
  private JRadioButton chassisRadioButton;
  private JRadioButton bikeRadioButton;
  private JRadioButton engineRadioButton;
  private JLabel labelMaxKPH;
  private JLabel labelMaxMPH;
  private JLabel labelMaxRPM;
  private JTextField text_Max_kph;
  private JTextField text_Max_mph;
  private JTextField text_Max_rpm;
  private JPanel SelectionPanel1;
  private JPanel RollerDiameter;
  private JTextField RollerDiameterTextField;
  private JPanel DemoMode;
  private JCheckBox DemoModeCheckBox;
  private JPanel SelectionPanel2;
  private JPanel BluetoothAddress;
  private JTextField BluetoothAddressTextField;
  private JPanel buttonBar;
  private JButton factoryDefaultsButton;
  private JButton cancelButton;
  private JButton applyButton;
  /**
   * Action instances bound to the three buttons; each field shares its name with its class.
   */
  private cancelButton_Click cancelButton_Click;
  private applyButton_Click applyButton_Click;
  private factoryDefaultsButton_Click factoryDefaultsButton_Click;
}
