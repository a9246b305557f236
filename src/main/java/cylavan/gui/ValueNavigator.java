/*
 * A numeric spinner-like panel that holds one double value inside a [min, max] range and lets the
 * user change it with four step buttons or by typing into a text field. Every button and the
 * field's Enter key route through actionPerformed, which applies a change only when the result
 * stays in range and then goes through setValue. setValue updates the shown text and notifies the
 * single ChangeListener given at construction. setMinMax can later replace the range and value
 * without notifying. Values outside the range are rejected, and a status message reports the
 * allowed range.
 */
package cylavan.gui;

import cylavan.util.S;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ValueNavigator extends JPanel implements ActionListener
{
  private static final long serialVersionUID = 7886314659889093520L;
  /**
   * Action command strings let one actionPerformed tell the four buttons and the text field's
   * Enter key apart.
   */
  private static String UP1 = "up 1", UP1Percent = "up 1 %", DOWN1 = "down 1", DOWN1Percent = "down 1 %", KEYPRESS = "KEYPRESS";
  /**
   * _onePercent is the step for the percent buttons; for min 0 and max 1000 it is (1000 - 0) / 100
   * = 10.
   */
  private double _value, _min, _max, _onePercent;
  private boolean _roundToInt;
  JTextField _txtValue;
  ChangeListener _listener;

  public ValueNavigator(double currVal, double min, double max, boolean roundToInt, ChangeListener listener)
  {

    this._value = currVal;
    this._roundToInt = roundToInt;
    // Bounds are ordered here, so passing min 50 and max 5 still gives _min 5 and _max 50.
    this._min = min < max ? min : max;
    this._max = max > min ? max : min;
    this._onePercent = (max - min) / 100.0;
    this._listener = listener;

    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 10));
    JButton btnUp1 = new JButton("+1");
    btnUp1.setActionCommand(UP1);
    btnUp1.addActionListener(this);
    btnUp1.setPreferredSize(new Dimension(30, 30));
    btnUp1.setMargin(new Insets(1, 1, 1, 1));

    JButton btnUp1Percent = new JButton("+1%");
    btnUp1Percent.setActionCommand(UP1Percent);
    btnUp1Percent.addActionListener(this);
    btnUp1Percent.setMargin(new Insets(1, 1, 1, 1));
    btnUp1Percent.setPreferredSize(new Dimension(35, 30));

    JButton btnDown1 = new JButton("-1");
    btnDown1.setActionCommand(DOWN1);
    btnDown1.addActionListener(this);
    btnDown1.setPreferredSize(new Dimension(30, 30));
    btnDown1.setMargin(new Insets(1, 1, 1, 1));

    JButton btnDown1Percent = new JButton("-1%");
    btnDown1Percent.setActionCommand(DOWN1Percent);
    btnDown1Percent.addActionListener(this);
    btnDown1Percent.setMargin(new Insets(1, 1, 1, 1));
    btnDown1Percent.setPreferredSize(new Dimension(35, 30));

    // The text field fires an action with the KEYPRESS command when the user presses Enter.
    _txtValue = new JTextField();
    _txtValue.addActionListener(this);
    _txtValue.setActionCommand(KEYPRESS);
    _txtValue.setPreferredSize(new Dimension(55, 31));
    // refreshText needs _txtValue, so it can only run after the field is created.
    refreshText();

    row.add(btnDown1Percent);
    row.add(btnDown1);
    row.add(_txtValue);
    row.add(btnUp1);
    row.add(btnUp1Percent);
    this.add(row);
  }

  /**
   * Updates the bounds and _onePercent, so percent steps follow the new range.
   * The listener is not notified here.
   */
  public void setMinMax(double currVal, double min, double max)
  {
    this._value = currVal;
    this._min = min < max ? min : max;
    this._max = max > min ? max : min;
    this._onePercent = (max - min) / 100.0;
    this.refreshText();
  }

  /**
   * Writes _value into the text field, either as a rounded long or as the raw double.
   */
  private void refreshText()
  {
    if (_roundToInt)
    {
      // Rounds half up for display only; 2.5 shows as 3 but _value stays 2.5, and -2.7 shows
      // as -3.
      _txtValue.setText("" + Math.round(_value));
    }
    else
    {
      _txtValue.setText("" + _value);
    }
  }

  /**
   * Each call notifies the listener, even when the value is unchanged, so _listener must not be
   * null.
   */
  public void setValue(double newValue)
  {
    this._value = newValue;
    this.refreshText();
    _listener.stateChanged(new ChangeEvent(this));
  }

  public double getValue()
  {
    return this._value;
  }

  /**
   * Each step is applied only if the result stays within [_min, _max]. For example, with value
   * 995, max 1000 and a percent step of 10, "+1%" would give 1005, so it is ignored.
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    Double oldValue = this.getValue();
    if (UP1.equals(command))
    {
      if (_value + 1 <= _max)
        this.setValue(_value + 1);
    }
    else if (UP1Percent.equals(command))
    {
      if (_value + _onePercent <= _max)
        this.setValue(_value + _onePercent);
    }
    else if (DOWN1.equals(command))
    {
      if (_value - 1 >= _min)
        this.setValue(_value - 1);
    }
    else if (DOWN1Percent.equals(command))
    {
      if (_value - _onePercent >= _min)
        this.setValue(_value - _onePercent);
    }
    else if (KEYPRESS.equals(command))
    {
      try
      {
        // A text that is not a number throws, and the catch only logs the message, so the field
        // keeps the bad text.
        double newVal = Double.parseDouble(_txtValue.getText());
        if (newVal >= _min && newVal <= _max)
          this.setValue(newVal);
        else
        {
          // Restores the last accepted value in the field when the typed number is out of range.
          refreshText();
        }
      }
      catch (Exception exc)
      {
        S.out(exc.getMessage());
      }
    }
    // Whenever the value ends up equal to its prior value, including rejected steps and parse
    // failures, the range message is posted.
    if (oldValue == this.getValue())
    {
      ControlPanel.addStatusMessage("Value has to be in the [" + this._min + ", " + this._max + "] range.");
    }
  }

  @Override
  public String toString()
  {
    return "ValueNavigator [_value=" + _value + ", _min=" + _min + ", _max=" + _max + ", _onePercent=" + _onePercent
        + ", _roundToInt=" + _roundToInt + "]";
  }

  public static void createAndShowGUI()
  {
    S.executeInEDTThread(new Runnable() {
      @Override
      public void run()
      {
      }
    });
  }

  /**
   * Standalone demo that shows a navigator starting at 10 in [0, 1000], rounded to integers, and
   * logs each change.
   */
  public static void main(String[] args)
  {

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        JFrame _frame = new JFrame("Test");
        _frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The listener reads the new value back through the event source, which setValue sets to
        // this navigator.
        JPanel _instance = new ValueNavigator(10, 0, 1000, true, new ChangeListener() {
          @Override
          public void stateChanged(ChangeEvent e)
          {
            S.out("val changed " + ((ValueNavigator) e.getSource()).getValue());
          }
        });
        _instance.setOpaque(true); // content panes must be opaque
        _frame.setContentPane(_instance);

        // Display the window.
        _frame.setVisible(true);
        _frame.setMinimumSize(new Dimension(800, 600));
        _frame.setExtendedState(_frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
      }
    });
  }
}
