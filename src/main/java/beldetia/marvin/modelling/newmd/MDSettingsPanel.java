/*
 * Builds and runs a Swing window for editing the simulation settings held in an MDSettings object:
 * temperature and time-step spinners, a thermostat list, two check boxes and a row of buttons. The
 * constructor builds every widget in init and registers this object as their listener, so
 * actionPerformed and stateChanged write each edit straight into the shared settings. When a
 * UserSettings store is attached, setUserSettings or run restore the window bounds from it, exit
 * saves them back, and setVisible records visibility there. Without a display no frame is made,
 * and the frame methods do nothing.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MDSettingsPanel implements
		Runnable, ActionListener, ChangeListener	{
	/**
	 * Shared with the caller; every widget edit is written into this object as soon as it happens.
	 */
	private MDSettings settings = null;
	/**
	 * Stays null when no display is available, which is why each public frame method checks it
	 * first.
	 */
	private JFrame settingsFrame = null;
	private UserSettings userSettings = null;
	private JSpinner mainTemperatureSpinner = null;
	private JCheckBox coolCheckBox = null;
	private JCheckBox resistanceCheckBox = null;
	private JSpinner timestepSpinner = null;
	private JComboBox thermostatChooser = null;
	/**
	 * The settings object must be non-null, because init reads its current values to seed every
	 * widget.
	 */
	public MDSettingsPanel(MDSettings settings)	{
		this.settings = settings;
		init();
	}
	public void setVisible(boolean visible) {
		if (settingsFrame != null)	{
			settingsFrame.setVisible(visible);
			// Visibility is stored as the string "true" or "false" after the change, read back
			// through isVisible.
			if (userSettings != null)
				userSettings.setProperty("viewPlayerShowStreamSettings",
						Boolean.toString(isVisible()));
		}
	}
	public boolean isVisible() {
		if (settingsFrame != null)
			return settingsFrame.isVisible();
		return false;
	}
	/**
	 * Saves the current bounds under four keys that run and setUserSettings read back, then hides
	 * and disposes the frame; the field keeps pointing at the disposed frame.
	 */
	public void exit()	{
		if (settingsFrame != null)	{
			Rectangle b = settingsFrame.getBounds();
			if (userSettings != null)	{
				userSettings.setProperty("MDSettingsWindowX",
					Integer.toString(b.x));
				userSettings.setProperty("MDSettingsWindowY",
					Integer.toString(b.y));
				userSettings.setProperty("MDSettingsWindowWidth",
					Integer.toString(b.width));
				userSettings.setProperty("MDSettingsWindowHeight",
					Integer.toString(b.height));
			}
			settingsFrame.setVisible(false);
			settingsFrame.getContentPane().removeAll();
			settingsFrame.dispose();
		}
	}
	private void init()	{
		try	{
			settingsFrame = new JFrame("MD settings");
		}
		catch (HeadlessException e)	{
			return;
		}
		settingsFrame.setResizable(true);
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		Border b = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		settingsPanel.setBorder(b);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 3.0;
		c.weighty = 1.0;
		JLabel label = new JLabel("Main temperature (K):");
		// gridy starts at GridBagConstraints.RELATIVE, which is -1, so this first increment puts
		// the row at 0; each later increment starts a new row.
		c.gridy ++;
		// The label takes a fixed column, and setting gridx to RELATIVE before adding the next
		// widget places that widget just after it on the same row.
		c.gridx = 21;
		label.setBorder(b);
		settingsPanel.add(label, c);
		// The upper bound is the larger of the current and default temperatures, so a value above
		// the default is still within range; the spinner moves in steps of 50.
		SpinnerNumberModel temperatureModel = new SpinnerNumberModel(
				settings.getTemperature(), 0.0, Math.max(settings.getTemperature(), MDSettings.DEFAULT_MD_TEMPERATURE), 50.0);
		JSpinner spinner = new JSpinner(temperatureModel);
		// stateChanged tells the two spinners apart by this name, not by field identity.
		spinner.setName("temp1");
		spinner.setBorder(b);
		spinner.addChangeListener(this);
		((JSpinner.DefaultEditor)spinner.getEditor()).
				getTextField().setHorizontalAlignment(JTextField.LEFT);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(spinner, c);
		mainTemperatureSpinner = spinner;

		label = new JLabel("Time step (fs):");
		c.gridy ++;
		c.gridx = 21;
		label.setBorder(b);
		settingsPanel.add(label, c);
		// Time step runs from 0 to 3 in steps of 0.5, so a value of 1.0 steps to 1.5 or 0.5.
		SpinnerNumberModel timestepModel = new SpinnerNumberModel(
				settings.getStepSize(), 0.0, 3.0, 0.5);
		spinner = new JSpinner(timestepModel);
		spinner.setName("timestep");
		timestepSpinner = spinner;
		spinner.setBorder(b);
		spinner.addChangeListener(this);
		((JSpinner.DefaultEditor)spinner.getEditor()).
				getTextField().setHorizontalAlignment(JTextField.LEFT);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(spinner, c);

		label = new JLabel("Thermostat:");
		c.gridy ++;
		c.gridx = 21;
		label.setBorder(b);
		settingsPanel.add(label, c);
		JComboBox thermoChooser = new JComboBox(settings.getThermostatNames());
		thermoChooser.setEditable(false);
		thermoChooser.addActionListener(this);
		// The command is set so actionPerformed can tell this list apart from the check boxes and
		// buttons.
		thermoChooser.setActionCommand("thermostat");
		thermostatChooser = thermoChooser;

		// The stored thermostat must be a valid index into the names passed to the list.
		thermoChooser.setSelectedIndex(settings.getThermostat());
		c.gridx = GridBagConstraints.RELATIVE;
		thermoChooser.setBorder(b);
		settingsPanel.add(thermoChooser, c);

		label = new JLabel("Selective cooling:");

		c.gridy ++;
		c.gridx = 21;
		label.setBorder(b);
		settingsPanel.add(label, c);
		JCheckBox coolButton = new JCheckBox();
		coolButton.setActionCommand("coolInternals");
		coolButton.setHorizontalTextPosition(JCheckBox.LEADING);
		coolButton.setFocusPainted(false);
		coolButton.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE;
		coolButton.setBorder(b);
		coolButton.setSelected(settings.isCoolInternals());
		settingsPanel.add(coolButton, c);
		coolCheckBox = coolButton;

		label = new JLabel("Virtual resistance:");

		c.gridy ++;
		c.gridx = 21;
		label.setBorder(b);
		settingsPanel.add(label, c);
		coolButton = new JCheckBox();
		coolButton.setActionCommand("resistance");
		coolButton.setHorizontalTextPosition(JCheckBox.LEADING);
		coolButton.setFocusPainted(false);
		coolButton.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE;
		coolButton.setBorder(b);
		coolButton.setSelected(settings.isResistance());
		settingsPanel.add(coolButton, c);
		resistanceCheckBox = coolButton;

		// A JButton's action command defaults to its text, so "Defaults" and "Done" are matched by
		// their labels in actionPerformed.
		AbstractButton button = new JButton("Defaults");
		button.addActionListener(this);
		c.gridy ++;
		c.gridx = 21;
		settingsPanel.add(button, c);
		button = new JButton("Load");
		button.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(button, c);

		button = new JButton("Done");
		button.addActionListener(this);
		c.gridy ++;
		c.gridx = 21;
		settingsPanel.add(button, c);
		button = new JButton("Save");
		button.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(button, c);
		settingsFrame.add(settingsPanel);
		settingsFrame.pack();
		settingsFrame.validate();
	}
	/**
	 * Repeats the bounds restore done in setUserSettings, so it can be run later, for example
	 * after the store has been filled. Each missing key keeps the current value, and a stored
	 * value that is not a whole number makes Integer.parseInt throw NumberFormatException.
	 */
	public void run()	{
		UserSettings propSet = userSettings;
		if (propSet != null && settingsFrame != null)	{
			String prop = propSet.getProperty("MDSettingsWindowX");
			Rectangle bounds = settingsFrame.getBounds();
			int x = bounds.x;
			int y = bounds.y;
			int xSize = bounds.width;
			int ySize = bounds.height;
			if (prop != null)
				x = Integer.parseInt(prop);
			prop = propSet.getProperty("MDSettingsWindowY");
			if (prop != null)
				y = Integer.parseInt(prop);
			prop = propSet.getProperty("MDSettingsWindowWidth");
			if (prop != null)
				xSize = Integer.parseInt(prop);
			prop = propSet.getProperty("MDSettingsWindowHeight");
			if (prop != null)
				ySize = Integer.parseInt(prop);

			settingsFrame.setBounds(x, y, xSize, ySize);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e)	{
		// Every widget that can reach this handler has a command, either set explicitly or taken
		// from its button text, so the string is not null.
		String command = e.getActionCommand();
		System.err.println("Action command is: "+e.getActionCommand());
		if (command.equals("coolInternals"))	{
			settings.setCoolInternals(((JCheckBox)e.getSource()).isSelected());
		}
		else if (command.equals("resistance"))	{
			settings.setResistance(((JCheckBox)e.getSource()).isSelected());
		}

		else if (command.equals("thermostat"))	{
			settings.setThermostat(((JComboBox)e.getSource()).getSelectedIndex());
		}
		else if (command.equals("Defaults"))	{
			// After the reset each widget is updated to match. Updating the spinners and the list
			// fires their listeners again, which write the same values back into the settings.
			settings.setDefaults();
			coolCheckBox.setSelected(settings.isCoolInternals());
			resistanceCheckBox.setSelected(settings.isResistance());
			mainTemperatureSpinner.setValue(new Double(settings.getTemperature()));
			timestepSpinner.setValue(new Double(settings.getStepSize()));
			thermostatChooser.setSelectedIndex(settings.getThermostat());
		}
		else if (command.equals("Done"))	{
			// Hides the frame directly rather than through setVisible, so the stored visibility
			// value is not updated here.
			settingsFrame.setVisible(false);
		}
	}
	@Override
	public void stateChanged(ChangeEvent e) {
		// Only the two named spinners register this listener. Their models were built from double
		// arguments, so their values are Double and the casts below hold.
		JSpinner spinner = (JSpinner)e.getSource();
		String command = spinner.getName();
		if (command.equals("temp1"))	{
			settings.setTemperature(((Double)spinner.getValue()).doubleValue());
		}
		else if (command.equals("timestep"))	{
			settings.setStepSize(((Double)spinner.getValue()).doubleValue());
		}
		System.err.println("Value changed: "+spinner.getName()+": "+spinner.getValue());
	}
	public UserSettings getUserSettings() {
		return userSettings;
	}
	/**
	 * The store is kept even when no frame exists. If a frame does exist, its bounds are restored
	 * from the store straight away.
	 */
	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
		UserSettings propSet = userSettings;
		if (propSet != null && settingsFrame != null)	{
			String prop = propSet.getProperty("MDSettingsWindowX");
			Rectangle bounds = settingsFrame.getBounds();
			int x = bounds.x;
			int y = bounds.y;
			int xSize = bounds.width;
			int ySize = bounds.height;
			if (prop != null)
				x = Integer.parseInt(prop);
			prop = propSet.getProperty("MDSettingsWindowY");
			if (prop != null)
				y = Integer.parseInt(prop);
			prop = propSet.getProperty("MDSettingsWindowWidth");
			if (prop != null)
				xSize = Integer.parseInt(prop);
			prop = propSet.getProperty("MDSettingsWindowHeight");
			if (prop != null)
				ySize = Integer.parseInt(prop);

			settingsFrame.setBounds(x, y, xSize, ySize);
			prop = propSet.getProperty("viewPlayerShowStreamSettings");
		}
	}
}
