/*
 * Panel that runs one optimisation algorithm over a model's estimator and logs progress to a
 * read-only text area. run scores every initial guess, takes the first guess's error as the
 * baseline, then starts the algorithm on a new thread. The algorithm reports back through tick,
 * start and done, which are logged here and passed on to the outer listener. notify hands each
 * append to the event thread, so worker callbacks can log. The stop button either asks the
 * algorithm to stop or, when it cannot, ends its thread and reports done with no result.
 */
package cylavan.gui;

import cern.colt.Arrays;

import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.algorithms.optim.IOptimAlgorithmListener;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.math3.analysis.MultivariateFunction;

public class OptimizerPanel extends JPanel
	implements IMessageListener, IOptimAlgorithmListener, ActionListener {
	private static final long serialVersionUID = 1027540757896980079L;
	private JTextArea _txtStatus;
	private IOptimAlgorithm _algorithm;
	private ICylavanModel _model;
	/**
	 * Error of the first initial guess, the baseline for the percentage shown in done.
	 */
	private double errGuess;
	private MultivariateFunction _estimator;
	IOptimAlgorithmListener _listener;
	private Thread _optimizerThread;
	
	private static String STOP = "stop";
	
	public OptimizerPanel(IOptimAlgorithm algorithm, 
			ICylavanModel model, 
			Matrix orig, Matrix raster, 
			IOptimAlgorithmListener listener) {
		super(new BorderLayout());
		_algorithm = algorithm;
		_listener = listener;
		_model = model;
		// Messages from the model arrive through notify.
		_model.setListener(this);
		_estimator = _model.getEstimator();
		
		// The label reflects canStop, but both labels send the same STOP command.
		JButton btnStop = new JButton(_algorithm.canStop() ? "stop" : "kill");
		btnStop.setActionCommand(STOP);
		btnStop.addActionListener(this);
		
		JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.LINE_AXIS));
		header.add(Box.createRigidArea(new Dimension(10, 1)));
		header.add(new JLabel(_algorithm.getName()));
		header.add(Box.createHorizontalGlue());
		header.add(btnStop);
		header.add(Box.createRigidArea(new Dimension(3, 1)));
		
		add(header, BorderLayout.NORTH);
		
		_txtStatus = new JTextArea();
		_txtStatus.setFont(new Font("Consolas", Font.PLAIN, 11));
		_txtStatus.setEditable(false);
		add(new JScrollPane(_txtStatus), BorderLayout.CENTER);
	}
	
	@Override
	public void notify(final String message) {
		S.executeInEDTThread(new Runnable() { public void run() {
			_txtStatus.append(message + "\n");
			// Moving the caret to the end keeps the newest line in view.
			_txtStatus.setCaretPosition(_txtStatus.getDocument().getLength());
		}});
	}

	/**
	 * Scores the guesses synchronously on the calling thread; the guess list must not be empty, as
	 * getFirst is used below.
	 */
	public void run() {
		LinkedList<double[]> guesses = _model.getInitialGuesses();
		int i = 0;
		double best = Double.MAX_VALUE;
		for( double[] g : guesses ) {
			double curr = _estimator.value(g);
			if( curr < best ) best = curr;
			notify(++i + ". initial guess err = " + curr);
		}
		notify("----------------\nBest err:" + best);
		
		// The baseline is the first guess, not the best: with errors 5 and 3 the best logged is 3
		// but the baseline is 5.
		errGuess = _estimator.value(guesses.getFirst());		
		notify(_algorithm.getName() + " starting. Initial guess err = " + errGuess);
		
		_optimizerThread = new Thread( new Runnable() {
			@Override
			public void run() {
				_algorithm.optim(_estimator, _model.getLBounds(), _model.getUBounds(), guesses, OptimizerPanel.this);
			}
		});
		_optimizerThread.start();
	}

	
	//------- optim listener stuff -------------------------------
	@Override
	public void tick(int percent) {
		notify("tick:" + percent + "%");
	}

	@Override
	public void done(IOptimAlgorithm worker, double[] result, double err) {
		notify(_algorithm.getName() + " done.\nResult: " + Arrays.toString(result));
		// Light gray marks a finished run.
		_txtStatus.setBackground(Color.LIGHT_GRAY);
		// With a baseline of 10 and a final error of 4 this prints 100*(10-4)/10 = 60.00%
		// decrease.
		notify("Err from: " + errGuess + " to " + err + 
				", that is: " + 
				S.formatNumber((100.0 * (errGuess - err)) / errGuess, 2) + "% decrease.");
		_listener.done(worker, result, err);
	}

	@Override
	public void start(IOptimAlgorithm worker) {
		notify("Started...");
		_listener.start(worker);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if( STOP.equals(command) ) {
			if( _algorithm.canStop() ) {
				_algorithm.stop();
				notify("Gracefully stopping " + _algorithm.getName());
			}
			else {
				notify("Forcefully stopping (forget the results)" + _algorithm.getName());
				_optimizerThread.stop();  // deprecated
				// Orange marks a forced stop.
				_txtStatus.setBackground(Color.ORANGE);
				// report completion to the listener without a result
				_listener.done(_algorithm, null, 0);
			}
		}
	}
}
