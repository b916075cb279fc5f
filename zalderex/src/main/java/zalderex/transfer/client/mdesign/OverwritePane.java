/*
 * Asks the user what to do with an upload whose target already exists on the server. popup calls
 * loadUI, which compares sizes held by the HeadInfo, writes a content-match tag back onto it and
 * chooses which radio options to show and preselect. popup then shows a modal dialog and, once it
 * is disposed, reads the inner OverwritePanel's selection as one of the OVERWRITE_* codes.
 * setHeadInfo must be called before popup, while setParent and setResume are optional.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.util.Conf;

/** OverwritePane provides upload dialog options when a file already exists on the server
 */
public class OverwritePane extends JOptionPane
{
	/**
	 * popup returns one of these codes; getSelectedValue only ever produces RESUME, OVERWRITE,
	 * SKIP or CANCEL.
	 */
	public static final int OVERWRITE_DEFAULT=-1;
	public static final int OVERWRITE_RESUME=10;
	public static final int OVERWRITE_OVERWRITE=11;
	public static final int OVERWRITE_SKIP=12;
	public static final int OVERWRITE_CANCEL=13;

	/**
	 * Value stored on the pane when the user confirms with the button or with Enter.
	 */
	public static final int AUTH_OK_OPTION=1000;

	private Conf conf=null;
	private OverwritePanel message=null;

	private JDialog dialog=null;
	private Container parent=null;
	private AbstractTransferController.HeadInfo headInfo=null;
	/**
	 * When false, a partial match offers overwrite instead of resume.
	 */
	private boolean resume=true;



	public OverwritePane(Conf conf)
	{
		super();
		this.conf=conf;
		this.message=new OverwritePanel();
	}

	public void setParent(Container parent)
	{
		this.parent=parent;
	}

	public void setResume(boolean resume)
	{
		this.resume=resume;
	}

	public void setHeadInfo(AbstractTransferController.HeadInfo headInfo)
	{
		this.headInfo=headInfo;
	}



	/** Builds the dialog content from the remote and local file sizes
	 */
	protected void loadUI()
	{
		// Remote size is compared with the local file length and the resume offset. For example,
		// local 1000 bytes with remote 400 and offset 400 is a partial match with resume
		// preselected, while remote 400 with offset 300 is no match, with overwrite preselected.
		if(headInfo.getRemoteSize()<headInfo.getFile().length())
		{
			if(headInfo.getRemoteSize()==headInfo.getResumeOffset())
			{
				headInfo.setContentMatch("CONTENT_PARTIAL_MATCH");
				String text=this.conf.getResource("overwritewarn.resume.label");
				// Resume is offered only when it is allowed and a resume label is configured;
				// otherwise the partial match is shown as differing content.
				if(this.resume&&text!=null)
				{
					text=MessageFormat.format(text,new Object[]{headInfo.getName()});
					this.message.getTitleLabel().setText(text);
					//hide overwrite option, resume defaulted
					this.message.removeOverwrite();
					this.message.getResumeButton().setSelected(true);
				}
				else
				{
					text=this.conf.getResource("overwritewarn.differ.label");
					text=MessageFormat.format(text,new Object[]{headInfo.getName()});
					this.message.getTitleLabel().setText(text);
					//hide resume option, overwrite defaulted
					this.message.removeResume();
					this.message.getOverwriteButton().setSelected(true);
				}
			}
			else
			{
				headInfo.setContentMatch("CONTENT_NOT_MATCH");
				String text=this.conf.getResource("overwritewarn.differ.label");
				text=MessageFormat.format(text,new Object[]{headInfo.getName()});
				this.message.getTitleLabel().setText(text);
				//hide resume option, overwrite defaulted
				this.message.removeResume();
				this.message.getOverwriteButton().setSelected(true);
			}
		}
		else if(headInfo.getRemoteSize()==headInfo.getFile().length())
		{
			// Equal sizes never offer resume: even when the offset also matches and the file is
			// reported identical, overwrite remains the preselected choice.
			if(headInfo.getRemoteSize()==headInfo.getResumeOffset())
			{
				headInfo.setContentMatch("CONTENT_FULL_MATCH");
				String text=this.conf.getResource("overwritewarn.identical.label");
				text=MessageFormat.format(text,new Object[]{headInfo.getName()});
				this.message.getTitleLabel().setText(text);
			}
			else
			{
				headInfo.setContentMatch("CONTENT_NOT_MATCH");
				String text=this.conf.getResource("overwritewarn.differ.label");
				text=MessageFormat.format(text,new Object[]{headInfo.getName()});
				this.message.getTitleLabel().setText(text);
			}
			//hide resume option, overwrite defaulted
			this.message.removeResume();
			this.message.getOverwriteButton().setSelected(true);
		}
		else
		{
			// A remote file larger than the local one cannot be resumed, so it is treated as
			// differing content.
			headInfo.setContentMatch("CONTENT_NOT_MATCH");
			//hide resume option, overwrite defaulted
			String text=this.conf.getResource("overwritewarn.differ.label");
			text=MessageFormat.format(text,new Object[]{headInfo.getName()});
			this.message.getTitleLabel().setText(text);
			this.message.removeResume();
			this.message.getOverwriteButton().setSelected(true);
		}

		 // This action is the only way the dialog closes; disposing it returns control to popup,
		 // which then reads the radio selection.
		 AbstractAction action=new AbstractAction()
					 {
						 public void actionPerformed(ActionEvent ae)
						 {
							 OverwritePane.this.setValue(new Integer(AUTH_OK_OPTION));
							 dialog.dispose();
						 }
					 };




		//enter key mapping leading to AUTH_YES_OPTION
		this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0,false),"AUTH_YES_OPTION");
		// Enter and the single confirm button run the same action, so both end the dialog in the
		// same way.
		this.getActionMap().put("AUTH_YES_OPTION",action);
		// Create the option buttons
		JButton yesButton=new JButton(this.conf.getResource("overwritewarn.confirm.yes"));
		yesButton.addActionListener(action);

		Object[] options={yesButton};

		// Only one option button is offered; the actual choice comes from the radio buttons in the
		// message panel, not from which button was pressed.
		this.setMessage(this.message);
		this.setOptions(options);
		this.setMessageType(JOptionPane.QUESTION_MESSAGE);
		this.setOptionType(JOptionPane.DEFAULT_OPTION);
	}



	/** Shows the dialog and returns the selected OVERWRITE_* option
	 */
	public int popup()
	{
		// headInfo must be set beforehand, because loadUI reads it.
		this.loadUI();
		int retval=OverwritePane.OVERWRITE_CANCEL;
		String title=this.conf.getResource("overwritewarn.title");
		if(this.parent==null)
		{
			// Without an explicit parent, the pane's own container is used as the dialog owner.
			this.parent=getParent();
		}
		// createDialog makes a modal dialog, so setVisible further down blocks until the action
		// disposes it.
		this.dialog=this.createDialog(this.parent,title);
		// The window close control does nothing, which leaves confirming as the only way out.
		this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		String xloc=this.conf.getResource("overwritewarn.location.x");
		String yloc=this.conf.getResource("overwritewarn.location.y");
		// Positioning applies only when both coordinates are configured. By default they are
		// absolute; with position set to relative, they offset the location createDialog chose, so
		// an offset of 20,-10 from 300,200 gives 320,190.
		if(xloc!=null&&yloc!=null)
		{
			int x=(int)this.conf.getLong(xloc);
			int y=(int)this.conf.getLong(yloc);
			String pos=this.conf.getResource("overwritewarn.location.position");
			if(pos==null||!pos.equalsIgnoreCase("relative"))
			{
				this.dialog.setLocation(x,y);
			}
			else
			{
				Point ploc=this.dialog.getLocation();
				this.dialog.setLocation(ploc.x+x,ploc.y+y);
			}
		}
		this.dialog.setVisible(true);
		retval=this.message.getSelectedValue();
		return(retval);
	}

	/**
	 * Holds the title label and up to four radio choices in one ButtonGroup, laid out in a single
	 * column below the label.
	 */
	public class OverwritePanel extends JPanel
	{
		private JLabel titleLabel;
		private JRadioButton resumeButton;
		private JRadioButton overwriteButton;
		private JRadioButton skipButton;
		private JRadioButton cancelButton;

		public OverwritePanel()
		{
			this.initComponents();
		}

		/**
		 * The panel is built once per pane, so a removed button stays removed for later popups on
		 * the same instance.
		 */
		public void removeResume()
		{
			this.remove(this.resumeButton);
		}

		public void removeOverwrite()
		{
			this.remove(this.overwriteButton);
		}

		public JLabel getTitleLabel()
		{
			return this.titleLabel;
		}

		public JRadioButton getResumeButton()
		{
			return this.resumeButton;
		}

		public JRadioButton getOverwriteButton()
		{
			return this.overwriteButton;
		}

		private void initComponents()
		{
			ButtonGroup radioButtonGroup=new ButtonGroup();
			String label=null;

			//------------label panel-----------------------
			int x=0;
			int y=0;
			this.titleLabel=new JLabel();

			this.resumeButton=new JRadioButton();
			this.overwriteButton=new JRadioButton();
			this.skipButton=new JRadioButton();
			this.cancelButton=new JRadioButton();

			this.setLayout(new GridBagLayout());

			y=0;
			GridBagConstraints labelcons=new GridBagConstraints();
			labelcons.gridx=x++;
			labelcons.gridy=y++;
			labelcons.anchor=GridBagConstraints.WEST;
			labelcons.insets=new Insets(2,2,9,2);
			this.add(this.titleLabel,labelcons);

			//------------Radio Options Panel-----------------------
			x=0;
			GridBagConstraints rightpancons=new GridBagConstraints();
			rightpancons.gridx=x++;
			rightpancons.fill=GridBagConstraints.HORIZONTAL;

			//------------Resume Radio Options Panel-----------------------
			label=OverwritePane.this.conf.getResource("overwritewarn.resume");
			// Each option appears only when its label resource exists and then takes the next grid
			// row; a button without a label stays out of both the group and the panel.
			if(label!=null)
			{
				rightpancons.gridy=y++;
				rightpancons.insets=new Insets(1,4,1,4);

				this.resumeButton.setText(label);

				radioButtonGroup.add(this.resumeButton);
				this.add(this.resumeButton,rightpancons);
			}

			//------------Overwrite Radio Options Panel-----------------------
			label=OverwritePane.this.conf.getResource("overwritewarn.overwrite");
			if(label!=null)
			{
				rightpancons.gridy=y++;
				rightpancons.insets=new Insets(1,4,1,4);

				this.overwriteButton.setText(label);

				radioButtonGroup.add(this.overwriteButton);
				this.add(this.overwriteButton,rightpancons);
			}

			//------------Skip Radio Options Panel-----------------------
			label=OverwritePane.this.conf.getResource("overwritewarn.skip");
			if(label!=null)
			{
				rightpancons.gridy=y++;
				rightpancons.insets=new Insets(1,4,1,4);

				this.skipButton.setText(label);

				radioButtonGroup.add(this.skipButton);
				this.add(this.skipButton,rightpancons);
			}

			//------------Cancel Radio Options Panel-----------------------
			label=conf.getResource("overwritewarn.cancel");
			if(label!=null)
			{
				rightpancons.gridy=y++;
				rightpancons.insets=new Insets(1,4,1,4);

				this.cancelButton.setText(label);

				radioButtonGroup.add(this.cancelButton);
				this.add(this.cancelButton,rightpancons);
			}
		}


		public int getSelectedValue()
		{
			// Buttons are checked in a fixed order, and the result falls back to cancel when the
			// cancel button or nothing is selected; the group keeps at most one of its buttons
			// selected.
			int retval=OverwritePane.OVERWRITE_CANCEL;
			if(this.overwriteButton.isSelected())
			{
				retval=OverwritePane.OVERWRITE_OVERWRITE;
			}
			else if(this.skipButton.isSelected())
			{
				retval=OverwritePane.OVERWRITE_SKIP;
			}
			else if(this.resumeButton.isSelected())
			{
				retval=OverwritePane.OVERWRITE_RESUME;
			}
			else
			{
				retval=OverwritePane.OVERWRITE_CANCEL;
			}
			return(retval);
		}
	}
}
