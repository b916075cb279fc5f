/*
 * Shows the progress of file transfers in a Swing panel. It reacts to transfer, split, compress,
 * checksum and filter events from a TransferController and turns them into a per-file progress
 * bar, an optional overall progress bar or time/rate label, and cancel/select buttons. The
 * constructor builds the whole layout once from Conf resources and properties. After that, the
 * listener methods share the byte counters (fcurrent/flength), the weights and remaining sizes for
 * the overall bar (indexes, osum, oindex, fsizes), and the file counters (amount, remaining).
 * transferTriggered must run before transferStarted, because it allocates those arrays, and
 * setController must be called before cancel or filter-label matching can work.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import zalderex.transfer.client.core.ChecksumListener;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Progress System Panel to display transfer state/events.
 * It is registrable as transfer listener to listen for transfers events through the transfer controller.
 * Transfer buttons can be enabled/disabled according to the listen transfer events
 *
 */
public class ProgressPanel extends JPanel implements TransferListener, SplitListener, CompressListener ,FilterListener , ChecksumListener , ActionListener
{
	/**
	 * Used for the debug message when the file bar is hidden and for font factor values that
	 * cannot be parsed.
	 */
	private static final Log log = LogFactory.getLog( ProgressPanel.class );

	/**
	 * Action command of the cancel button; actionPerformed matches on it.
	 */
	public static String CANCEL_AC ="CANCEL_AC";

	/**
	 * Action command of the select button; actionPerformed opens the file browser when it matches.
	 */
	public static String SELECT_AC ="SELECT_AC";

	public static String CR="\n";

	/**
	 * Always created with range 0–100, so its value is a percentage. Transfer, split, compress,
	 * checksum and filter phases all share it, so each phase resets its value and string before
	 * use.
	 */
	private JProgressBar fileProgressBar = null; 

	/**
	 * Created only when progress.info is "overallprogressbar" and otherwise stays null, so every
	 * use is guarded by a null check.
	 */
	private JProgressBar overallProgressBar = null;

	/**
	 * Read from the resetprogressbar property; when true, cancel and failure set both bars back to
	 * zero.
	 */
	protected boolean resetProgressBar = false;

	/**
	 * Used as the indeterminate flag while filters run; the resource
	 * progress.bar.upload.indeterminate set to "false" turns it off.
	 */
	protected boolean indeterminateProgressBar = true;

	/**
	 * Time/rate label, built only when progress.info is timeelapsed or timeremaining and
	 * progress.info.label exists.
	 */
	protected JLabel overallInfo = null;

	/**
	 * "fileratio" gives every file an equal share of the overall bar; any other value weights
	 * files by size.
	 */
	protected String overallOption = null;

	private JButton cancelButton = null; 

	private JButton selectButton = null;

	/**
	 * Holds the buttons; it is added to the panel even when no button is configured.
	 */
	protected JPanel bpanel = null;

	/**
	 * Non-null only when button spacing is configured, and its presence selects the GridBagLayout
	 * branches in the constructor.
	 */
	protected GridBagConstraints bpanelcnts = null;

	protected TransferController controller = null;

	protected DecimalFormat dformat = null;

	/**
	 * Filter object from the last file filter start event; completion and failure compare it by
	 * identity with the controller's filter.
	 */
	protected Object filterid = null;

	/**
	 * Same as filterid, but for the preprocessing filter that receives the whole file list.
	 */
	protected Object preprocessingfilterid = null;

	protected String uploadLabel = null;

	protected String uploadDoneLabel = null;

	/**
	 * Set when a File transfer starts and cleared on completion; dataRead formats the per-file
	 * label only while it is non-null.
	 */
	protected String fcurrentname = null; 

	/**
	 * Bytes counted so far; dataRead derives the percentage as fcurrent*100/flength.
	 */
	protected long  fcurrent = 0; //file current position

	/**
	 * Length that fcurrent is measured against. In parallel mode it is the total of all files, and
	 * in fullsize mode the total of the list.
	 */
	protected long  flength = 0; //file length 

	/**
	 * Kept apart from fcurrent so that compression progress does not disturb the transfer
	 * counters.
	 */
	private long  fcurrentzip = 0; //runtime compress current position

	private long  flengthzip = 0; //runtime compress length

	/**
	 * Kept apart from fcurrent so that checksum progress does not disturb the transfer counters.
	 */
	private long  fcurrentchk = 0; //runtime checksum current position

	private long  flengthchk = 0; //runtime checksum length

	/**
	 * Index into indexes of the file whose weight is in progress; -1 before the first
	 * transferStarted after a trigger.
	 */
	protected int oindex = 0; //overall transfer index

	/**
	 * Sum of the weights, in percent, of files already passed; the overall bar shows osum plus the
	 * partial weight of the current file.
	 */
	protected float osum = 0;

	/**
	 * Start of the current timing window, set on transferStarted (time mode) or splitTriggered
	 * (chunkratio).
	 */
	private long tstart = 0; //transfer start time

	/**
	 * Time of the last label refresh; dataRead uses it to refresh at most every 350 ms.
	 */
	private long ttime = 0; //time till current

	/**
	 * Set at splitStarted in chunkratio mode; dataRead measures elapsed time from here when the
	 * controller reports a resume offset.
	 */
	protected long toffset = 0; //offset time for resume

	/**
	 * Per-file weights in percent; after transferTriggered they add up to 100 whenever the sizes
	 * are not all zero.
	 */
	protected float indexes[] = null;

	/**
	 * Bytes still expected per file. transferStarted subtracts each started piece to decide when
	 * the overall bar moves to the next file.
	 */
	protected long fsizes[] = null;

	protected int fsizeindex = 0; //a parallel size index

	/**
	 * Sizes of all listed files, used only with progress.bar.upload.option.ext "fullsize".
	 */
	protected long fsizes2[] = null; //full sizes of all files

	/**
	 * Index of the file in progress within fsizes2; -1 until the first splitTriggered after a
	 * trigger.
	 */
	protected int fsizeindex2 = 0; //a parallel index

	protected Conf conf = null;

	private FileBrowser fbrowser = null;

	private Color fileProgressBarColor = null;

	/**
	 * Files not yet started; -1 until a trigger sets it to the list size.
	 */
	protected long remaining = -1;

	/**
	 * Number of entries in the last triggered list; -1 before any trigger.
	 */
	protected long amount = -1;

	/**
	 * null means per-byte mode (dataRead/dataSplit drive the bar); "chunkratio" means split events
	 * drive per-file accounting.
	 */
	protected String progressOption = null;

	protected String progressOptionExt = null;

	/**
	 * Id of the chunk in progress. Only chunk 1 counts as a new file start, so later chunks do not
	 * decrement remaining again.
	 */
	protected int fchunkid = 1;

	/**
	 * Chunk count from the last splitTriggered, shown in the split started and completed labels.
	 */
	protected long fchunkamount = 1;

	/**
	 * When true, cancel stays enabled across per-file completions and is disabled only in
	 * transferDone.
	 */
	protected boolean lazyCancel = false;  //a lazy cancel button enabling policy

	/**
	 * Read through getLong from the paralleltransfers property; any value above zero switches to a
	 * single aggregate bar over all files.
	 */
	protected long parallelTransfers = -1; //no parallel

	/**
	 *  Constructor 
	 */
	public ProgressPanel ( Conf conf ){
		// BorderLayout lets each part be placed by a location name: North, South, West, East or
		// Center.
		super( new BorderLayout() );
		this.conf=conf;
		// The select button opens this browser, which gets this panel as its parent.
		fbrowser=new FileBrowser( this.conf );
		fbrowser.setParent( this );
		// One decimal place for the KB/s rate in the time label; it is only used inside a
		// synchronized block.
		dformat= new DecimalFormat( "0.0" );
		fileProgressBar=new JProgressBar( 0, 100 );
		fileProgressBar.setValue( 0 );
		fileProgressBar.setStringPainted( true );
		// A configured background makes the panel opaque; without one the panel is transparent so
		// the container shows through.
		Color pbg= this.conf.getColor( this.conf.getResource( "progress.background" ) );	
		if ( pbg != null ) 
		{
			setOpaque( true ); 
			setBackground( pbg );  //outer background color
		}    
		else setOpaque( false ); //transparent
		String psz= this.conf.getResource( "progress.bar.font.size.factor" );
		if (psz!=null) applyFontFactor( fileProgressBar,psz );
		String psty=this.conf.getResource( "progress.bar.font.style" );
		if (psty!=null) applyFontStyle( fileProgressBar,psty);
		uploadLabel= this.conf.getResource( "progress.bar.upload.label" );
		uploadDoneLabel= this.conf.getResource( "progress.bar.upload.done.label" );
		progressOption=this.conf.getResource( "progress.bar.upload.option" );
		progressOptionExt=this.conf.getResource( "progress.bar.upload.option.ext" );
		overallOption=this.conf.getResource( "progress.info.option" );
		parallelTransfers= this.conf.getLong( this.conf.getProperty( "paralleltransfers" ) );
		// In parallel mode the per-file label is replaced by a parallel label, whose arguments are
		// percent, started count and amount.
		if ( parallelTransfers >0 ) uploadLabel=this.conf.getResource( "progress.bar.upload.parallel.label" );
		// progress.info selects at most one of the overall bar or the info label; any other value
		// leaves both null.
		if (this.conf.getResource( "progress.info" )!=null )
		{
			if (this.conf.getResource( "progress.info" ).equalsIgnoreCase( "overallprogressbar" ))
			{
				overallProgressBar=new JProgressBar( 0, 100 );
				overallProgressBar.setValue( 0 );
				overallProgressBar.setStringPainted( true );	
			}
			else if ((this.conf.getResource( "progress.info" ).equalsIgnoreCase( "timeelapsed" ) ||
					this.conf.getResource( "progress.info" ).equalsIgnoreCase( "timeremaining" ))) 
			{
				String infoLabel = this.conf.getResource( "progress.info.label" );
				if ( infoLabel != null ) 
				{
					// The four zero arguments take the same slots dataRead later fills: hours,
					// minutes, seconds, rate.
					Object[] arguments = {"0","0","0","0"};               
					String fmsg = this.conf.getFormattedMessage( infoLabel, arguments );             
					overallInfo = new JLabel( fmsg );
					overallInfo.setHorizontalAlignment( this.conf.getAlignment( this.conf.getResource( "progress.info.label.align" )));
					Color infofg = this.conf.getColor (this.conf.getResource( "progress.info.label.foreground" ));	
					if (infofg!=null) overallInfo.setForeground( infofg );
					Color infobg = this.conf.getColor (this.conf.getResource( "progress.info.label.background" ));	
					if (infobg!=null)
					{
						overallInfo.setOpaque( true ); 
						overallInfo.setBackground( infobg );   
					}
					else overallInfo.setOpaque( false ); 
				}
				// The border is applied only when the value is positive and the label was created.
				int  cb= (int) this.conf.getLong ( this.conf.getResource( "progress.info.borderinsets" ));
				if (cb>0 && overallInfo!=null) overallInfo.setBorder( BorderFactory.createEmptyBorder(cb , cb, cb, cb ) );
			}
		}
		// This flag is read with getProperty, while the display options around it are read with
		// getResource.
		String reset = this.conf.getProperty ( "resetprogressbar" );
		if (reset!=null && reset.equalsIgnoreCase("true")) resetProgressBar=true;
		String indet = this.conf.getResource( "progress.bar.upload.indeterminate" );
		if (indet!=null && indet.equalsIgnoreCase("false")) indeterminateProgressBar=false;
		String lazycb = this.conf.getResource( "progress.button.cancel.enabling.behavior" );
		if (lazycb!=null && lazycb.equalsIgnoreCase("lazy")) lazyCancel=true;
		// Colours are looked up as a property first and as a resource second, and the result is
		// applied to both bars.
		Color bcolorfg = this.conf.getColor ( this.conf.getProperty( "progress.bar.color.foreground" )); //overall
		if ( bcolorfg == null ) bcolorfg = this.conf.getColor ( this.conf.getResource( "progress.bar.color.foreground" ));	
		Color bcolorbg = this.conf.getColor ( this.conf.getProperty( "progress.bar.color.background" )); //overall
		if ( bcolorbg == null ) bcolorbg = this.conf.getColor ( this.conf.getResource( "progress.bar.color.background" ));	    
		if (bcolorfg!=null) 
		{
			fileProgressBar.setForeground( bcolorfg ); 
			if (overallProgressBar!=null )
			overallProgressBar.setForeground(bcolorfg );
		}
		if (bcolorbg!=null) 
		{
			fileProgressBar.setBackground( bcolorbg );    
			if ( overallProgressBar != null ) 
			overallProgressBar.setBackground( bcolorbg );
		}
		// Saved after colouring so later events can undo the completing colour that dataRead may
		// apply.
		fileProgressBarColor=fileProgressBar.getForeground ();
		String blocation= "North";  //by default				
		if ( this.conf.getResource( "progress.bar.upload.layout" ) != null ) blocation = getBorderLayoutLocation( this.conf.getResource( "progress.bar.upload.layout"));	 	
		// A disabled file bar is never added to the panel, but every event still updates it.
		String fprstatus = this.conf.getResource( "fileprogressbar" ); 
		if (fprstatus!=null && fprstatus.equalsIgnoreCase( "disabled" )) 
		log.debug( "File progress bar bar hidden" );
		else add( fileProgressBar, blocation );
		String clocation= "Center"; //by default				
		if ( this.conf.getResource( "progress.info.layout" ) != null ) clocation = getBorderLayoutLocation( this.conf.getResource( "progress.info.layout"));	 	
		// When both could exist, the overall bar takes the info location; in practice the
		// constructor creates only one.
		if ( overallProgressBar != null ) add( overallProgressBar, clocation );
		else if ( overallInfo != null ) add( overallInfo, clocation );
		String cbText = this.conf.getResource( "progress.button.cancel" );
		if ( cbText != null ) 
		{
			cancelButton = new JButton( cbText );
			// Starts disabled; transferStarted enables it.
			cancelButton.setEnabled( false );
			cancelButton.setMargin( new Insets (5, 5, 5, 5) ); 
			cancelButton.setActionCommand( CANCEL_AC );
			cancelButton.addActionListener( this );
			// Foreground and background are each looked up as a property first, then as a
			// resource.
			Color cbcolorfg = this.conf.getColor ( this.conf.getProperty( "progress.button.cancel.color.foreground" ));
			if ( cbcolorfg == null ) cbcolorfg = this.conf.getColor ( this.conf.getResource( "progress.button.cancel.color.foreground" ));	 
			Color cbcolorbg = this.conf.getColor ( this.conf.getProperty( "progress.button.cancel.color.background" )); 
			if ( cbcolorbg == null ) cbcolorbg = this.conf.getColor ( this.conf.getResource( "progress.button.cancel.color.background" ));	 
			if (cbcolorfg!=null) cancelButton.setForeground( cbcolorfg );    
			if (cbcolorbg!=null) cancelButton.setBackground( cbcolorbg );   
			psz= this.conf.getResource( "progress.button.cancel.font.size.factor" );
			if (psz!=null) applyFontFactor( cancelButton,psz );
			psty=this.conf.getResource( "progress.button.cancel.font.style" );
			if (psty!=null) applyFontStyle( cancelButton,psty);
			this.conf.loadImageButton( cancelButton, "progress.button.cancel" );
		}
		String sbText = this.conf.getResource( "progress.button.select" );
		if ( sbText != null ) 
		{
			selectButton = new JButton( sbText );
			// Starts enabled so files can be picked before any transfer.
			selectButton.setEnabled( true);
			selectButton.setMargin( new Insets (5, 5, 5, 5) ); 
			selectButton.setActionCommand( SELECT_AC );
			selectButton.addActionListener( this );
			Color sbcolorfg = this.conf.getColor ( this.conf.getResource( "progress.button.select.color.foreground" ));	 
			Color sbcolorbg = this.conf.getColor ( this.conf.getResource( "progress.button.select.color.background" ));	 
			if (sbcolorfg!=null) selectButton.setForeground( sbcolorfg );    
			if (sbcolorbg!=null) selectButton.setBackground( sbcolorbg );   
			psz= this.conf.getResource( "progress.button.select.font.size.factor" );
			if (psz!=null) applyFontFactor( selectButton,psz );
			psty=this.conf.getResource( "progress.button.select.font.style" );
			if (psty!=null) applyFontStyle( selectButton,psty);
			this.conf.loadImageButton( selectButton, "progress.button.select" );
		}
		//button panel with spacing
		bpanel = new JPanel();
		// If either spacing is positive, GridBag insets are used and a negative value in the other
		// axis becomes 0; for example x=4, y=-1 gives insets (0,4,0,4).
		int btxspace= (int) this.conf.getLong ( this.conf.getResource( "progress.button.spacing.x" ));
		int btyspace= (int) this.conf.getLong ( this.conf.getResource( "progress.button.spacing.y" ));
		if ( btxspace> 0 || btyspace > 0 )
		{
			if ( btxspace < 0 ) btxspace =0;
			if ( btyspace < 0 ) btyspace =0;

			Color bbg= this.conf.getColor ( this.conf.getResource( "progress.button.spacing.color" ));	
			if (bbg!=null) 
			{
				bpanel.setOpaque( true ); 
				bpanel.setBackground( bbg );  
			}        
			else bpanel.setOpaque( false );
			bpanel.setLayout(new GridBagLayout());
			bpanelcnts = new GridBagConstraints();
			bpanelcnts.insets = new Insets( btyspace,btxspace,btyspace,btxspace );
			bpanelcnts.fill= GridBagConstraints.BOTH; 
			bpanelcnts.weightx=1;
			bpanelcnts.weighty=1;
		}
		// With both buttons, select comes first unless progress.button.cancel.align is "left",
		// which puts cancel first.
		if (cancelButton!=null && selectButton!=null)
		{
			boolean isRight= true;
			String cb_align= this.conf.getResource( "progress.button.cancel.align" );
			if (cb_align!=null && cb_align.equalsIgnoreCase("left" )) isRight=false; //default is right
			if (bpanelcnts!=null)
			{
				if (isRight)
				{
					bpanel.add( selectButton, bpanelcnts ); //default order: select/cancel
					bpanel.add( cancelButton, bpanelcnts );
				}
				else
				{
					bpanel.add( cancelButton, bpanelcnts );
					bpanel.add( selectButton, bpanelcnts );
				}
			}
			else 
			{
				// Without spacing the two buttons share one row in equal-width cells.
				bpanel.setLayout(new GridLayout( 1,2 ));  //1 row and 2 columns
				if (isRight)
				{
					bpanel.add( selectButton ); //default order: select/cancel
					bpanel.add( cancelButton );
				}	
				else
				{
					bpanel.add( cancelButton );
					bpanel.add( selectButton );
				}	
			}
		}
		else if ( bpanelcnts!=null )
		{
			// With spacing and a single button, an align value switches fill to NONE so the button
			// keeps its preferred size and sits at the anchor instead of stretching.
			if ( cancelButton != null ) 
			{
				String cb_align= this.conf.getResource( "progress.button.cancel.align" );
				if (cb_align!=null)
				{
					bpanelcnts.fill= GridBagConstraints.NONE; //overrides 
					bpanelcnts.anchor = getGridBagConstraintsAnchor( cb_align );
				}
				bpanel.add ( cancelButton,bpanelcnts );
			}
			else if ( selectButton != null ) 
			{
				String sb_align= this.conf.getResource( "progress.button.select.align" );
				if (sb_align!=null)
				{
					bpanelcnts.fill= GridBagConstraints.NONE; //overrides 
					bpanelcnts.anchor = getGridBagConstraintsAnchor( sb_align );
				}
				bpanel.add ( selectButton,bpanelcnts );  
			}
		}
		else 
		{
			// Without spacing a single button fills the panel; with no buttons the panel stays
			// empty.
			bpanel.setLayout(new BorderLayout()); 
			if ( cancelButton != null ) bpanel.add ( cancelButton,BorderLayout.CENTER );
			else if ( selectButton != null ) bpanel.add ( selectButton,BorderLayout.CENTER );
		}
		//add button panel 
		String bblocation= "South";  //by default				
		// An unrecognised layout value becomes Center through getBorderLayoutLocation, not the
		// South default.
		if ( this.conf.getResource( "progress.button.layout" ) != null ) bblocation = getBorderLayoutLocation( this.conf.getResource( "progress.button.layout"));	 		
		add ( bpanel,bblocation );
	}

	/**
	 * Maps "left" to WEST and "right" to EAST, ignoring case; null or any other value gives
	 * CENTER.
	 */
	private int getGridBagConstraintsAnchor (String align )
	{
		int out=GridBagConstraints.CENTER;
		if (align!=null)
		{
			if (align.equalsIgnoreCase( "left" )) out= GridBagConstraints.WEST;
			else if (align.equalsIgnoreCase( "right" )) out= GridBagConstraints.EAST;		
			else out=GridBagConstraints.CENTER;   
		}
		return out;
	}

	/**
	 * Maps top/bottom/left/right, ignoring case, to BorderLayout names; null or any other value
	 * gives "Center".
	 */
	private String getBorderLayoutLocation ( String dposition )
	{
		String out= "Center"; //default
		if (dposition !=null)
		{
			if (dposition.equalsIgnoreCase( "top" )) out= "North";
			else if (dposition.equalsIgnoreCase( "bottom" )) out= "South";
			else if (dposition.equalsIgnoreCase( "left" )) out= "West";
			else if (dposition.equalsIgnoreCase( "right" )) out= "East";		
			else out= "Center";   
		}
		return out;
	}

	/**
	 *  Overwritable Getter for file progress bar
	 */
	public JProgressBar getFileProgressBar () 
	{
		return fileProgressBar;
	}
	/**
	 *  Overwritable Getter for overall info
	 */
	public JLabel getOverallInfo () 
	{
		return overallInfo;
	}
	/**
	 *  Overwritable Getter for selectButton
	 */
	public JButton getSelectButton () 
	{
		return selectButton;
	}
	/**
	 *  Overwritable Getter for cancel buttons
	 */
	public JButton getCancelButton () 
	{
		return cancelButton;
	}
	/**
	 *  Overwritable Getter for overall progress bar
	 */
	public JProgressBar getOverallProgressBar () 
	{
		return overallProgressBar;
	}
	/**
	 *  Overwritable call for transfer on trigger events
	 */
	public void transferTriggered( List ufilelist, int type  )
	{	
		// A null list leaves all state untouched. fchunkid is reset to 1 so that the first start
		// of the new list counts as a file start and decrements remaining.
		if ( ufilelist != null )
		{
			amount=ufilelist.size(); 
			remaining= amount;
			fchunkid= 1;  //reset for the new trigger 
			if ( ( progressOptionExt != null ) && ( progressOptionExt.equalsIgnoreCase( "fullsize" )) )
			{
				// Entries that are not Files are skipped, which leaves zeros at the end of the
				// array. The index is then set to -1 so updateFullSizeProgress counts no bytes
				// until the first splitTriggered.
				fsizes2 = new long[ ufilelist.size() ];
				fsizeindex2 = 0;
				Iterator iterator = ufilelist.iterator();
				while ( iterator.hasNext() )
				{
					Object element = iterator.next();
					if (element instanceof File)
					fsizes2[ fsizeindex2++ ] = ((File) element).length();
				}
				fsizeindex2= -1;  //not started
			}	
			if (overallProgressBar!=null)
			{
				int ratio = ufilelist.size(); //by default or fileratio option
				fcurrentname = null;
				oindex=0;
				osum=0;
				// fileratio example with 3 files: 33.333 and 33.333, then the last gets
				// 100-66.666=33.334. Giving the last entry the remainder makes the sum exactly 100
				// despite float rounding.
				indexes= new float[ ratio ]; 
				if ( overallOption!=null && overallOption.equalsIgnoreCase("fileratio") ) 
				{
					float ssum=0;
					for(int i=0;i<indexes.length;i++)
					{
						if ( i == indexes.length -1 ) indexes[i] = 100 - ssum;
						else
						{
							indexes[i] = 100f / indexes.length; 
							ssum=ssum+indexes[i];
						}
					}
				}	
				else  // filesize option (default)
				{
					// Size weighting example: files of 100, 300 and 600 bytes (sum 1000) give 10,
					// 30 and then 100-40=60. With sum 0 the raw sizes (all zero) stay as weights.
					float sum=0;
					Iterator iterator = ufilelist.iterator();
					while (iterator.hasNext())
					{
						Object element = iterator.next();
						if (element instanceof File)
						{	
							indexes[ oindex ] = ((File) element).length();
							sum= sum + indexes[ oindex ];
							oindex++;
						}
					}
					if (sum>0)
					{
						float ssum=0;
						for(int i=0;i<indexes.length;i++)
						{
							if ( i == indexes.length -1 ) indexes[i] = 100 - ssum;
							else
							{
								indexes[i] = indexes[i] * 100 / sum;
								ssum=ssum+indexes[i];
							}
						}
					}	
				}
				// -1 so the first transferStarted adds no weight to osum before moving to file 0.
				oindex =-1; //not started
				// Copy of the file sizes; transferStarted decrements these, and compression or
				// filtering may replace them with the real sent size.
				fsizes = new long[ ufilelist.size() ];
				fsizeindex = 0;
				Iterator iterator = ufilelist.iterator();
				while ( iterator.hasNext() )
				{
					Object element = iterator.next();
					if (element instanceof File)
					fsizes[ fsizeindex++ ] = ((File) element).length();
				}			
				fsizeindex = 0;
			}
			String triggeredLabel = this.conf.getResource( "progress.bar.upload.triggered.label" );
			if ( triggeredLabel != null )
			fileProgressBar.setString( triggeredLabel );
			// Parallel mode measures one aggregate length, so dataRead shows a single percentage
			// over the whole list.
			if ( parallelTransfers >0 ) //parallel transfers
			{
				Iterator iterator = ufilelist.iterator();
				long sum=0;
				while ( iterator.hasNext() )
				{
					Object element = iterator.next();
					if (element instanceof File)
					sum= sum + ((File) element).length();
				}
				flength = sum;
				fcurrent= 0;
				fcurrentname = null;
			}
		}
	}
	public void transferDone( List ufilelist  )
	{		
		// Restores the colour that the completing label may have changed, then formats the done
		// label with the file count as {0}.
		if (fileProgressBarColor!=null) fileProgressBar.setForeground( fileProgressBarColor ); //return to default
		String doneLabel = uploadDoneLabel;
		if ( doneLabel != null ) {
			Object[] arguments = {new Integer( ufilelist.size() )}; //{0}: amount			
			fileProgressBar.setString( this.conf.getFormattedMessage( doneLabel, arguments ));
		}
		if ( selectButton != null ) selectButton.setEnabled( true );
		// In non-lazy mode cancel was already disabled by transferCompleted; lazy mode disables it
		// only here, at the end of the whole list.
		if ( cancelButton != null && lazyCancel==true ) cancelButton.setEnabled( false );
	}
	public void transferStarted( Object fobject, long fsize ) //trigger events 
	{		
		// Parallel starts only count files; the bar is driven by dataRead against the aggregate
		// length.
		if ( parallelTransfers >0 ) //parallel transfers
		{
			// Only chunk 1 (or an unsplit file) counts as a new file; for example with amount 3,
			// the first start leaves remaining at 2.
			if ( amount > 0 && remaining > 0 && fchunkid == 1 ) remaining--;
		}
		else
		{
			// Ends any indeterminate state left by a filter phase.
			fileProgressBar.setIndeterminate( false );
			if ( progressOption == null ) //dataRead
			{
				fcurrent = 0; //reset
				flength = fsize;	
				if ( fobject != null && fobject  instanceof File )  
				{
					fcurrentname = ((File) fobject).getName ();  
					if ( amount > 0 && remaining > 0 && fchunkid == 1 ) remaining--;
				}
				if (fileProgressBarColor!=null) fileProgressBar.setForeground( fileProgressBarColor ); //return to default			
				fileProgressBar.setValue( 0 );
				// Clears any old string before the starting label is formatted with {0} percent,
				// {1} name, {2} remaining, {3} amount.
				fileProgressBar.setString( null ); //to avoid a non null string when string painting is used
				String fstartLabel = this.conf.getResource( "progress.bar.upload.starting.label" );
				if ( fstartLabel == null ) fstartLabel = uploadLabel;
				if ( fstartLabel != null ) {
					Object[] arguments = {new Integer( fileProgressBar.getValue() ), fcurrentname, new Long( remaining ),new Long( amount )}; //{0}: percent {1}: fcurrentname: {2}: remaining  {3}: amount			
					fileProgressBar.setString( this.conf.getFormattedMessage( fstartLabel , arguments ));
				}
			}
			if (overallProgressBar!=null)
			{
				//overall +=length; after each started 
				if ( fsizes[ fsizeindex ] - flength > 0) 
				{
					fsizes[ fsizeindex ] = fsizes[ fsizeindex ] - flength; //decrement and wait
				}
				else
				{
					fsizeindex++;	
					if ( oindex >= 0  ) osum= osum + indexes[ oindex ]; 
					overallProgressBar.setValue(( int ) osum);	
					oindex++;
				}
				String infoLabel = this.conf.getResource( "progress.info.label" );
				if ( infoLabel != null ) 
				{
					// {1} is the 1-based position and {2} the file count, so the label reads like
					// "2 of 3".
					Object[] arguments = {new Integer( overallProgressBar.getValue()),new Integer( oindex + 1 ),new Integer( indexes.length ),fcurrentname};               
					overallProgressBar.setString( this.conf.getFormattedMessage( infoLabel, arguments )); //no wait
				} 						 
			}
			else if ( overallInfo != null && progressOption == null ) //dataRead
			{
				// Setting ttime to 0 makes the first dataRead refresh the time label at once.
				tstart = System.currentTimeMillis();
				ttime = 0;
			}		
		}
		// Each start, parallel ones included, allows cancel and blocks a new selection.
		if ( cancelButton != null ) cancelButton.setEnabled( true );
		if ( selectButton != null ) selectButton.setEnabled( false );
	}
	public void dataRead( long bnum )
	{	
		// Negative counts are ignored; example: fcurrent 250 of flength 1000 gives 25 percent.
		if ( bnum >= 0 ) fcurrent = fcurrent + bnum;
		int percent= ( int ) Math.round( ( fcurrent * 100.0 ) / flength );
		String propText= null; 
		fileProgressBar.setValue( percent );		
		String fiLabel = this.uploadLabel;
		//{0}: percent {1}: fcurrentname: {2}: remaining  {3}: amount
		if ( fiLabel != null && fcurrentname != null ) {
			Object[] arguments = { new Integer( percent ), fcurrentname, new Long( remaining ),new Long( amount ) };
			propText= this.conf.getFormattedMessage( fiLabel , arguments );
		}
		// Parallel mode overrides the per-file text with {0} percent, {1} files started
		// (amount-remaining) and {2} amount.
		if ( parallelTransfers >0 && fiLabel != null ) //parallel transfers
		{
			//{0}: percent {1}: started  {2}: amount
			Object[] arguments = { new Integer( percent ), new Long( amount - remaining ),new Long( amount ) };
			propText= this.conf.getFormattedMessage( fiLabel , arguments );
		}		
		String eiLabel = this.conf.getResource( "progress.bar.upload.completing.label" );
		// At exactly 100 percent the completing label replaces the text and may recolour the bar;
		// the next start, completion or failure restores fileProgressBarColor.
		if ( eiLabel != null && percent == 100 ) //completing
		{
			propText= eiLabel ;
			String pcolor= this.conf.getResource( "progress.bar.upload.completing.color" );
			if (pcolor!=null) fileProgressBar.setForeground( this.conf.getColor( pcolor ));
		}
		fileProgressBar.setString( propText );
		// Split transfers, marked by a chunksize property, skip this partial update and move the
		// overall bar only on start and completion.
		if (overallProgressBar!=null && this.conf.getProperty( "chunksize" ) == null ) //! not split trans
		{
			float sum=0;
			// Adds the current file's share; for example osum 10, weight 30 and percent 50 give
			// 10+15=25.
			if ( oindex > -1 ) sum= percent * indexes[ oindex ] / 100;
			overallProgressBar.setValue(( int )( osum + sum));
			String infoLabel = this.conf.getResource( "progress.info.label" );
			if ( infoLabel != null ) 
			{
				Object[] arguments = {new Integer( overallProgressBar.getValue()),new Integer( oindex + 1 ),new Integer( indexes.length ),fcurrentname};               
				overallProgressBar.setString( this.conf.getFormattedMessage( infoLabel, arguments ) ); //no wait
			} 
		}
		else if ( overallInfo != null )
		{
			// Limits time-label work to about three refreshes a second however often data arrives.
			long updateInterval = 350;  // 350 ms between updates
			long tcurrent = System.currentTimeMillis ();
			if ( tcurrent - ttime >= updateInterval )
			{
				long resumeOffset =0;
				// Bytes that were present before a resume are left out of the speed, so the rate
				// covers only bytes sent in this session.
				if (controller!=null && controller.getResumeOffset() > 0) resumeOffset=controller.getResumeOffset();
				ttime = tcurrent;
				long timeToFinish = 0;
				long elapsedTime = 0;	
				if ( toffset > 0 && resumeOffset > 0) elapsedTime = tcurrent - toffset;
				else elapsedTime = tcurrent - tstart;
				double speed = 0;
				// Speed is in bytes per second. For example, 512000 bytes in 2000 ms give 256000
				// B/s (shown as 250.0 KB), and 1024000 bytes still to send give 4 s remaining.
				if ( elapsedTime > 0 )	speed = (( fcurrent - resumeOffset ) * 1000.0) / elapsedTime;
				if ( speed > 0 ) timeToFinish = Math.round(((flength - fcurrent) * 1.0) / speed);
				long ptimeshown= 0;
				// progress.info is non-null here, since overallInfo exists only when it was set.
				if (this.conf.getResource( "progress.info" ).equalsIgnoreCase("timeremaining")) ptimeshown=timeToFinish;
				else
				{
					// After a resume, the elapsed time shown runs from tstart, not from the split
					// start used for the speed.
					if ( toffset > 0 && resumeOffset > 0) elapsedTime = System.currentTimeMillis()- tstart; //reset
					ptimeshown= elapsedTime/1000;
				}
				String flabel = this.conf.getResource( "progress.info.label" );
				if ( flabel != null ) 
				{
					// Splits seconds into zero-padded parts; for example 3725 s gives 01:02:05.
					long hour = ptimeshown/3600 ;
					long minutes = (ptimeshown-3600*hour)/60;
					long seconds = (ptimeshown-3600*hour - 60*minutes);
					String hours= String.valueOf( hour );
					if ( hour < 10 ) hours= "0"+hours; 
					String mins= String.valueOf( minutes );
					if ( minutes < 10 ) mins= "0"+mins;  
					String secs= String.valueOf( seconds );					
					if ( seconds < 10 ) secs= "0"+secs;  
					String ratestr="";
					synchronized( dformat ){ ratestr= dformat.format( speed / 1024 ); } //(KB)	
					Object[] arguments = {hours, mins, secs, ratestr};               
					String fmsg = this.conf.getFormattedMessage( flabel, arguments );               
					// The text changes only while bytes are moving, so a stall keeps the last
					// shown value.
					if (speed > 0 ) overallInfo.setText( fmsg );
				} 
			}			
		}
	}
	public void transferCompleted( Object fobject, byte[] response ) 
	{
		// In per-byte mode the completed label gets the file name as {0}. fcurrentname is cleared,
		// so dataRead stops adding the per-file label until the next start.
		if ( progressOption == null ) //dataRead
		{
			if (fileProgressBarColor!=null) fileProgressBar.setForeground( fileProgressBarColor ); //return to default
			String fnLabel = this.conf.getResource( "progress.bar.upload.completed.label" );
			if ( fnLabel != null && fobject != null) 
			{
				if (fobject instanceof File)
				{
					Object[] arguments = { ((File) fobject).getName() };               
					fileProgressBar.setString( this.conf.getFormattedMessage( fnLabel, arguments ) );
				}	
			}
			fcurrentname = null; //mark no upload
		}
		if (overallProgressBar!=null && oindex>=0)
		{
			// Shows the current file as fully done even if its data never reached 100 percent;
			// osum itself grows only at the next transferStarted.
			overallProgressBar.setValue((int) (osum + indexes[ oindex ]));
			String infoLabel = this.conf.getResource( "progress.info.label" );
			if ( infoLabel != null ) 
			{
				Object[] arguments = {new Integer( overallProgressBar.getValue()),new Integer( oindex + 1 ),new Integer( indexes.length ),fcurrentname};               
				overallProgressBar.setString( this.conf.getFormattedMessage( infoLabel, arguments ) ); //no wait
			} 
		}

		// Non-lazy mode disables cancel after each file; lazy mode leaves that to transferDone.
		if ( cancelButton != null && lazyCancel==false) cancelButton.setEnabled( false );
	}	
	/**
	 * Returns the buttons to the idle state and, when resetProgressBar is set, zeroes both bars.
	 */
	public void transferCancelled() 
	{
		if (fileProgressBarColor!=null) fileProgressBar.setForeground( fileProgressBarColor ); //return to default
		String cancelLabel = this.conf.getResource( "progress.bar.upload.cancelled.label" );
		if ( cancelLabel != null ) fileProgressBar.setString( cancelLabel );
		if ( cancelButton != null ) cancelButton.setEnabled( false );
		if ( selectButton != null ) selectButton.setEnabled( true );
		if ( resetProgressBar == true )
		{
			if (fileProgressBar!=null)  fileProgressBar.setValue(0);
			if (overallProgressBar!=null) overallProgressBar.setValue(0);
		}	
	}
	public void transferFailed( ClientException ex ) 
	{
		if (fileProgressBarColor!=null) fileProgressBar.setForeground( fileProgressBarColor ); //return to default
		String failLabel = this.conf.getResource( "progress.bar.upload.failed.label" );
		if ( failLabel != null ) {
			String ext = ex.getExtMessage();
			if ( ext == null ) ext = "";
			// {0} is the exception message and {1} its extended message, or empty when that is
			// null.
			Object[] arguments = { ex.getMessage(), ext };               
			fileProgressBar.setString( this.conf.getFormattedMessage( failLabel, arguments ));
		}
		if ( cancelButton != null ) cancelButton.setEnabled( false );
		if ( selectButton != null ) selectButton.setEnabled( true );
		if ( resetProgressBar == true )
		{
			if (fileProgressBar!=null)  fileProgressBar.setValue(0);
			if (overallProgressBar!=null) overallProgressBar.setValue(0);
		}
	}
	/**
	 * Rebuilds flength as the total of all files and fcurrent as the bytes of files already
	 * passed. For example, sizes 100, 200, 300 and index 1 give flength 600; fcurrent is 300 with
	 * dtime true (entries up to and including the index) and 100 with false (entries before it). A
	 * negative index gives 0.
	 */
	private void updateFullSizeProgress (boolean dtime )
	{
		if ( ( progressOptionExt != null ) && ( progressOptionExt.equalsIgnoreCase( "fullsize" )) )
		{
			if (fsizes2!=null)
			{
				flength=0;
				fcurrent=0;
				for (int i=0;i<fsizes2.length;i++) { flength=flength+fsizes2[i]; } 
				if (fsizeindex2>=0)
				{		
					if (dtime)
					{
						for (int i=0;i<=fsizeindex2;i++) { fcurrent=fcurrent+fsizes2[i]; }
					}
					else
					{
						for (int i=0;i<fsizeindex2;i++) { fcurrent=fcurrent+fsizes2[i]; }
					}
				}
				else fcurrent=0; //not started
			}
		}
	}
	//SplitListener events 
	public void splitTriggered( Object fobject, long fsize, long max, long chunks, String base  ) 
	{		
		// In chunkratio mode each split file restarts the byte counters and timers. In fullsize
		// mode, fcurrent is first set to the bytes of earlier files, and then the index moves to
		// this file.
		if ( progressOption != null && progressOption.equalsIgnoreCase( "chunkratio" ))
		{
			fcurrent = 0; //reset
			flength = fsize;	
			if ( progressOptionExt != null && progressOptionExt.equalsIgnoreCase( "fullsize" ) )
			{
				updateFullSizeProgress ( true ); //include it fsizeindex2 new transfer
				++fsizeindex2;
			}
			fileProgressBar.setValue( 0 );	
			tstart = System.currentTimeMillis();
			ttime = 0;
			toffset = 0; 
			if ( fobject != null && fobject  instanceof File )  
			{
				fcurrentname = ((File) fobject).getName ();  
				// remaining drops only for a real split, meaning chunks above zero.
				if ( chunks > 0 && remaining > 0 ) remaining--;
			}
		}
		//update split amount
		fchunkamount = chunks;
		String splitstartlabel= this.conf.getResource( "progress.bar.upload.split.starting" );
		if (splitstartlabel != null)
		{
			Object[] arguments = { String.valueOf( chunks ) }; //{0}: split amount
			fileProgressBar.setString( this.conf.getFormattedMessage( splitstartlabel, arguments ));                  
		} 
	}
	/**
	 * In per-byte mode the bar measures each chunk on its own size, and fchunkid is saved so that
	 * transferStarted counts only chunk 1 as a new file. In chunkratio mode toffset marks the
	 * chunk start for resumed speed.
	 */
	public void splitStarted( int  cid, long  fsize )
	{		
		fileProgressBar.setIndeterminate( false );
		if ( progressOption == null ) //dataSplit
		{
			fcurrent = 0; //reset
			flength = fsize;
			fileProgressBar.setValue( 0 ); //reset
			if ( cancelButton != null && lazyCancel==false) cancelButton.setEnabled( false );
			fchunkid = cid;

			String splitstartedlabel= this.conf.getResource( "progress.bar.upload.split.started" );
			if (splitstartedlabel != null)
			{
				Object[] arguments = { String.valueOf( cid ), String.valueOf( fchunkamount ) }; //{0}: cid {1}: fchunkamount
				fileProgressBar.setString( this.conf.getFormattedMessage( splitstartedlabel, arguments ));                  
			}
		}
		if ( progressOption != null && progressOption.equalsIgnoreCase( "chunkratio" ))
		toffset = System.currentTimeMillis(); //start split
	}
	/**
	 * Moves the bar only in per-byte mode; example: 50 bytes of a 200-byte chunk give 25 percent.
	 */
	public void dataSplit( long bnum ) 
	{
		if ( progressOption == null ) //dataRead
		{
			if ( bnum >= 0 ) fcurrent = fcurrent + bnum;
			int percent= ( int ) Math.round( ( fcurrent * 100.0 ) / flength );
			fileProgressBar.setValue( percent );
		}
	}
	/**
	 * In per-byte mode shows the chunk-completed label with {0} chunk id and {1} chunk count.
	 */
	public void splitCompleted( int   cid )
	{
		if ( progressOption == null ) //dataRead
		{
			fchunkid = cid;
			if ( cancelButton != null && lazyCancel==false ) cancelButton.setEnabled( false );
			String splitendedlabel= this.conf.getResource( "progress.bar.upload.split.completed" );
			if (splitendedlabel != null)
			{
				Object[] arguments = { String.valueOf( cid ), String.valueOf( fchunkamount )}; //{0}: cid {1}: fchunkamount
				fileProgressBar.setString( this.conf.getFormattedMessage( splitendedlabel, arguments ));                  
			}
		}
		String chunkMode=this.conf.getProperty ( "chunkmode" );
		// With chunkmode onflyrange in chunkratio mode, the position is rewound after each chunk.
		// fullsize goes back to the bytes of earlier files, and otherwise it goes back to 0.
		if ( chunkMode!=null && progressOption != null && progressOption.equalsIgnoreCase( "chunkratio" ))
		{
			if ( chunkMode.equalsIgnoreCase("onflyrange" ))
			{
				if ( progressOptionExt != null && progressOptionExt.equalsIgnoreCase( "fullsize" ) ) updateFullSizeProgress ( false ); //keep all on progress bar 
				else fcurrent=0; //restart current position
			}
		}
	}	
	/**
	 * A null exception or message is shown as an empty {0}.
	 */
	public void splitFailed( int   cid, ClientException ex )
	{	
		String splitfailedlabel= this.conf.getResource( "progress.bar.upload.split.failed" );
		if (splitfailedlabel != null)
		{
			String mmsg="";
			if ( ex != null &&  ex.getMessage() != null ) mmsg=ex.getMessage();
			Object[] arguments = { mmsg }; //{0}: message
			fileProgressBar.setString( this.conf.getFormattedMessage( splitfailedlabel, arguments ));
		}
	}
	//CompressListener events 
	public void compressStarted( Object fobject, long fsize )
	{
		// Both buttons are disabled while compression runs, and the bar restarts at 0 with its own
		// counters.
		fileProgressBar.setIndeterminate( false );
		if ( selectButton != null ) selectButton.setEnabled( false );
		if ( cancelButton != null ) cancelButton.setEnabled( false );
		fcurrentzip = 0;
		flengthzip = fsize;
		fileProgressBar.setValue( 0 ); //reset for compression
		String compress_start_label= this.conf.getResource( "progress.bar.upload.compress.started" );
		if ( compress_start_label != null )
		{
			Object[] arguments = { ((File) fobject).getName() };               
			fileProgressBar.setString( this.conf.getFormattedMessage( compress_start_label, arguments ));
		}
	}
	/**
	 * Percentage of fcurrentzip over the fsize from compressStarted; negative counts are ignored.
	 */
	public void dataCompressed( long bnum ) 
	{
		if ( bnum >= 0 ) fcurrentzip = fcurrentzip + bnum;
		int percent = ( int ) Math.round( ( fcurrentzip * 100.0 ) / flengthzip );
		fileProgressBar.setValue( percent );	
	}
	public void compressCompleted( Object fobject, long csize )
	{
		if ( cancelButton != null ) cancelButton.setEnabled( false );
		if ( selectButton != null ) selectButton.setEnabled( true );
		// Replaces the current file's remaining size with the compressed size, since those bytes
		// are what transferStarted will subtract.
		if (fsizes!=null && fsizeindex>=0) fsizes[ fsizeindex ] = csize; //update zip size for overall calculation
		String compress_end_label= this.conf.getResource( "progress.bar.upload.compress.completed" );
		if ( compress_end_label != null )
		{
			fileProgressBar.setString( compress_end_label );                  
		}
	}
	public void compressFailed( ClientException ex )
	{
		// Re-enables selection; the cancel button is left as it was.
		if ( selectButton != null ) selectButton.setEnabled( true );
		String compress_failed_label= this.conf.getResource( "progress.bar.upload.compress.failed" );
		if ( compress_failed_label != null )
		{
			Object[] arguments = { ex.getMessage() };               
			fileProgressBar.setString( this.conf.getFormattedMessage( compress_failed_label, arguments ));
		}        
	}
	public void compressCancelled()
	{		
		if ( selectButton != null ) selectButton.setEnabled( true );
	}
	//ChecksumListener events 
	public void checksumStarted( String cname, Object fobject, long fsize )
	{		
		// Cancel is disabled during the checksum pass and enabled again in checksumCompleted.
		fileProgressBar.setIndeterminate( false );
		if ( cancelButton != null ) cancelButton.setEnabled( false );
		fcurrentchk = 0;
		flengthchk = fsize;
		fileProgressBar.setValue( 0 ); //reset for checksum
		String checksum_start_label= this.conf.getResource( "progress.bar.upload.checksum.started.label" );
		if ( checksum_start_label != null )
		{
			Object[] arguments = { cname };               
			fileProgressBar.setString( this.conf.getFormattedMessage( checksum_start_label, arguments ));
		}
	}
	/**
	 * Percentage of fcurrentchk over the fsize from checksumStarted; negative counts are ignored.
	 */
	public void dataChecksummed( long bnum )
	{
		if ( bnum >= 0 ) fcurrentchk = fcurrentchk + bnum;
		int percent = ( int ) Math.round( ( fcurrentchk * 100.0 ) / flengthchk );
		fileProgressBar.setValue( percent );
	}
	public void checksumCompleted( String checksum )
	{
		// The checksum text is passed as {0} of the completed label.
		if ( cancelButton != null ) cancelButton.setEnabled( true ); //upload can be cancelled again
		String checksum_end_label= this.conf.getResource( "progress.bar.upload.checksum.completed.label" );
		if ( checksum_end_label != null )
		{
			Object[] arguments = { checksum };               
			fileProgressBar.setString( this.conf.getFormattedMessage( checksum_end_label, arguments ));
		}
	}
	public void checksumFailed( ClientException ex )
	{     
		if ( selectButton != null ) selectButton.setEnabled( true );
		String checksum_failed_label= this.conf.getResource( "progress.bar.upload.checksum.failed.label" );
		if ( checksum_failed_label != null )
		{
			Object[] arguments = { ex.getMessage() };               
			fileProgressBar.setString( this.conf.getFormattedMessage( checksum_failed_label, arguments ));
		}
	}
	public void checksumCancelled()
	{
		if ( selectButton != null ) selectButton.setEnabled( true );
	}
	//FilterListener
	public void filterStarting( Object eobject, String id, Object filter )
	{
		// A File event comes from the file filter and a List event from the preprocessing filter;
		// each shows its label only when its filter is the controller's current one.
		fileProgressBar.setIndeterminate( indeterminateProgressBar );
		if ( selectButton != null ) selectButton.setEnabled( false );
		String filter_label= this.conf.getResource( "progress.bar.upload.filter.starting" ); //file filter
		if ( filter_label != null && eobject != null && eobject  instanceof File )
		{	
			filterid = filter;
			// Compared by identity with the controller's filter, so only that filter updates the
			// label. The filter is kept so completion and failure can match it.
			if ( controller != null && filterid == controller.getFilter() )  
			{
				Object[] arguments = { ((File) eobject).getName() }; //{0}: fname
				fileProgressBar.setValue( 0 );	
				fileProgressBar.setString( this.conf.getFormattedMessage( filter_label, arguments ));                  
			}
		}
		String pfilter_label= this.conf.getResource( "progress.bar.upload.preprocessingfilter.starting" ); //preprocessing filter
		if ( pfilter_label != null && eobject != null && eobject instanceof List )
		{			
			preprocessingfilterid = filter;
			if ( controller != null && preprocessingfilterid == controller.getPreProcessingFilter() )  
			{
				// Without an id, the file count from the last trigger fills {0}.
				if (id==null) id=String.valueOf( amount );
				Object[] arguments = { id }; //{0}: files 
				fileProgressBar.setValue( 0 );	
				fileProgressBar.setString( this.conf.getFormattedMessage( pfilter_label, arguments ));
			}
		}
		// With no filter labels configured, an indeterminate bar shows an empty string instead of
		// the default percent text.
		if ( indeterminateProgressBar == true && filter_label == null && pfilter_label == null )
		{
			fileProgressBar.setString( "" ); //remove default message	
			fileProgressBar.setValue( 0 );                   
		}
	}
	public void filterStarted( Object eobject, String id, Object filter )
	{		
		// Same matching as filterStarting. The file filter label gets {0} id; the preprocessing
		// label gets {0} id, {1} amount and {2} file name, which is empty unless the event object
		// is a File.
		fileProgressBar.setIndeterminate( indeterminateProgressBar );
		if ( selectButton != null ) selectButton.setEnabled( false );
		String filter_label= this.conf.getResource( "progress.bar.upload.filter.started" );
		if ( filter_label != null )
		{	
			filterid = filter;
			if ( controller != null && filterid == controller.getFilter() )  
			{
				Object[] arguments = { id }; //{0}: id
				fileProgressBar.setValue( 0 );	
				fileProgressBar.setString( this.conf.getFormattedMessage( filter_label, arguments ));                  
			}
		}
		String pfilter_label= this.conf.getResource( "progress.bar.upload.preprocessingfilter.started" );
		if ( pfilter_label != null )
		{			
			preprocessingfilterid = filter;
			if ( controller != null && preprocessingfilterid == controller.getPreProcessingFilter() )  
			{
				String fileList = "";
				if (  eobject != null && eobject instanceof File )
				{	
					fileList= ((File) eobject).getName(); 	
				}	
				Object[] arguments = { id, String.valueOf( amount ), fileList }; //{0}: files				
				fileProgressBar.setValue( 0 );	
				fileProgressBar.setString( this.conf.getFormattedMessage( pfilter_label, arguments ));
			}
		}
		if ( indeterminateProgressBar == true && filter_label == null && pfilter_label == null )
		{
			fileProgressBar.setString( "" ); //remove default message	
			fileProgressBar.setValue( 0 );                   
		}
	}
	public void dataFiltered( long bnum )
	{
		//no progress shown for filtered data
	}            

	public void filterCompleted( Object eobject, String id )
	{
		// Leaves the indeterminate state and re-enables selection whatever the outcome.
		fileProgressBar.setIndeterminate( false );
		if ( selectButton != null ) selectButton.setEnabled( true ); //anytime
		// Replaces the current file's remaining size with the filtered file's length, so the
		// overall bar subtracts what is actually sent.
		if (fsizes!=null && fsizeindex>=0 && eobject != null && eobject instanceof File ) fsizes[ fsizeindex ] = ((File) eobject).length(); //update filter size for overall calculation
		String filter_label= this.conf.getResource( "progress.bar.upload.filter.completed" ); //file filter
		if ( filter_label != null )
		{	
			if ( controller != null && filterid == controller.getFilter() )  
			{
				Object[] arguments = { id }; //{0}: id                  
				fileProgressBar.setString( this.conf.getFormattedMessage( filter_label, arguments ));
			} 
			// The stored ids are cleared only when the matching label is configured.
			filterid= null; //remove this id		
		}
		String pfilter_label= this.conf.getResource( "progress.bar.upload.preprocessingfilter.completed" ); //preprocessing filter 
		if ( pfilter_label != null )
		{
			if ( controller != null && preprocessingfilterid == controller.getPreProcessingFilter() )  
			{
				fileProgressBar.setString( pfilter_label );
			}
			preprocessingfilterid= null; //remove this id		
		}
	}
	public void filterFailed( ClientException ex )
	{
		// Shows the exception message as {0} for whichever filter's id matches the controller,
		// then clears that id.
		fileProgressBar.setIndeterminate( false );
		if ( selectButton != null ) selectButton.setEnabled( true );
		String filter_label= this.conf.getResource( "progress.bar.upload.filter.failed" ); //file filter
		if ( filter_label != null )
		{		
			if ( filterid == controller.getFilter() )
			{
				Object[] arguments = { ex.getMessage() };                   
				fileProgressBar.setString( this.conf.getFormattedMessage( filter_label, arguments ));
			}
			filterid= null; //remove id			
		}
		String  pfilter_label= this.conf.getResource( "progress.bar.upload.preprocessingfilter.failed" ); //preprocessing filter
		if ( pfilter_label != null )
		{			
			if ( preprocessingfilterid == controller.getPreProcessingFilter() )
			{
				Object[] arguments = { ex.getMessage() };    
				fileProgressBar.setString( this.conf.getFormattedMessage( pfilter_label, arguments ));
			}
			preprocessingfilterid= null; //remove this id		
		}
	}
	/**
	 * make the transfer controller perform button action
	 *
	 * @param ae the object describing the event
	 *
	 */
	public void actionPerformed( ActionEvent ae )
	{
		// Cancel is passed to the controller only once setController has been called; select opens
		// the file browser.
		if (( ae.getActionCommand()).equals( CANCEL_AC ))
		{
			if (controller!=null)
			controller.cancel();
		}
		else if (( ae.getActionCommand()).equals( SELECT_AC ))
		{
			fbrowser.browse( true );
		}
	}
	/**
	 * Needed before cancel works and before filter labels can match; the same controller is passed
	 * to the file browser.
	 */
	public void setController (TransferController cont )
	{
		controller=cont;
		fbrowser.setController ( cont );
	}
	/**
	 * Name of the file in progress, or null between files.
	 */
	public String getCurrentname() {
		return fcurrentname;
	}

	public void setCurrentname(String currentname) {
		this.fcurrentname = currentname;
	} 

	/**
	 * Accepts only bold, italic or plain, ignoring case; any other value keeps the current style
	 * but still resets the font through deriveFont.
	 */
	protected void applyFontStyle ( Component comp, String fstyle )
	{
		int fsty= comp.getFont().getStyle();
		if (fstyle!=null)
		{
			if (fstyle.equalsIgnoreCase( "bold" )) fsty= Font.BOLD;
			else if (fstyle.equalsIgnoreCase( "italic" )) fsty= Font.ITALIC;
			else if (fstyle.equalsIgnoreCase( "plain" )) fsty= Font.PLAIN;
			comp.setFont( ((comp.getFont()).deriveFont( fsty ) )); 
		}
	}

	/**
	 * Adds the factor to the point size; for example 12 with "2.5" gives 14.5, and a negative
	 * factor shrinks it. Unparsable text is logged and the font stays unchanged.
	 */
	protected void applyFontFactor ( Component comp, String psz)
	{
		try{
			float factor=Float.parseFloat ( psz );
			comp.setFont( (comp.getFont()).deriveFont(( comp.getFont()).getSize() + factor ));
		}catch (NumberFormatException ex) { log.error( "Cannot apply font factor:"+psz ); }
	}

}
