/*
 * Shows a read-only text area that logs the progress of uploads, file splitting, compression,
 * filtering and protocol traffic, and lets the user start an upload by dropping or pasting files
 * onto it. Each controller callback looks up a message template in Conf, fills in values with
 * getFormattedMessage, and writes the result through appendText and updateCaretPosition, which
 * move the work onto the event dispatch thread when needed. The callbacks share a lock flag:
 * "started" events set it and completed, failed or cancelled events clear it. While it is set,
 * drags are rejected and both the paste shortcut and the paste menu item do nothing. setController
 * must be called before any drop or paste, because processDrop hands the collected paths to the
 * controller, and start() only has an effect once the text area has a size.
 */
package zalderex.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.FilterListener;
import zalderex.transfer.client.core.ProtocolListener;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance is registered for every controller event stream and also serves as the drop target
 * and key listener of its own text area, so all of these paths read and write the same fields.
 */
public class InfoPanel extends JPanel implements TransferListener, ProtocolListener, SplitListener, CompressListener, FilterListener,
    DropTargetListener, KeyListener {

  private static final Log log = LogFactory.getLog(InfoPanel.class);

  /**
   * The only display surface; every message, the usage text and the separators are appended here.
   */
  private JTextArea taskOutput = null;
  private TransferController controller = null;

  private Conf conf = null;
  /**
   * Split messages are shown when this is null or "enabled" (any case); any other configured value
   * silences them. zipinfo below works the same way for compression messages.
   */
  private String splitinfo = null;
  private String zipinfo = null;
  /**
   * True only when "taskoutput.protocol" is "enabled"; otherwise requestSent and responseReceived
   * print nothing.
   */
  private boolean            protocolinfo             = false;
  /**
   * Original size recorded by compressStarted and read by compressCompleted to compute the rate;
   * it keeps the previous value until the next compressStarted.
   */
  private long length = 0;
  
  /**
   * Set by transferTriggered; the transfer messages are written only while this equals UPLOAD.
   */
  private int type = UPLOAD;

  /**
   * Checked by isDragOk, the key shortcut and the popup, so no new source can be dropped or pasted
   * while an operation is running.
   */
  private boolean lock = false; // till operation is finished

  /**
   * Printed after each finished, cancelled or failed block; when null, no separator line is
   * written.
   */
  private String separator = null;

  /**
   * The filter object last passed to filterStarting or filterStarted. It is compared by reference
   * with controller.getPreProcessingFilter() to decide whether the preprocessing messages apply.
   */
  protected Object preprocessingfilterid = null;

  /**
   * File count of the last triggered transfer, -1 before any; it is shown in preprocessing
   * messages.
   */
  protected long amount = -1;

  /**
   * Created only when the popup is enabled and a paste label is configured; otherwise it stays
   * null and the popup has no items.
   */
  protected JMenuItem pasteItem = null;

  private JScrollPane scrollpaneTaskOutput = null;

	/**
	 * Builds the whole panel from Conf keys but does not set the controller, so setController is
	 * still required before a drop or paste can start a transfer.
	 */
	public InfoPanel(Conf innerconf) {
		super(new BorderLayout());
		this.conf = innerconf;

		taskOutput = new JTextArea();
		splitinfo = this.conf.getResource("splitinfo");
		zipinfo = this.conf.getResource("zipinfo");
		separator = this.conf.getResource("taskoutput.separator");
		// Line wrapping is turned on only for the value "true"; a missing key or any other value
		// leaves lines unwrapped.
		if (this.conf.getResource("taskoutput.linewrap") != null
				&& this.conf.getResource("taskoutput.linewrap").equalsIgnoreCase("true")) {

			taskOutput.setLineWrap(true);
			taskOutput.setWrapStyleWord(true);
		}
		
    if (this.conf.getResource("taskoutput.protocol") != null && this.conf.getResource("taskoutput.protocol").equalsIgnoreCase("enabled")) {
      protocolinfo = true;
    }
    
    // A color from the user properties takes precedence; the resource value is used only when the
    // property yields no color.
    Color color = this.conf.getColor(this.conf.getProperty("taskoutput.color.foreground"));
    if (color == null) {
      color = this.conf.getColor(this.conf.getResource("taskoutput.color.foreground"));
    }
    Color color2 = this.conf.getColor(this.conf.getProperty("taskoutput.color.background"));
    if (color2 == null) {
      color2 = this.conf.getColor(this.conf.getResource("taskoutput.color.background"));
    }
    if (color != null) {
      taskOutput.setForeground(color);
    }
    if (color2 != null) {
      taskOutput.setBackground(color2);
    }
    
    taskOutput.setMargin(new Insets(5, 5, 5, 5));
    taskOutput.setEditable(false);
    taskOutput.setCursor(null); // set the cursor back to default
    // The separator is written only after a usage text, so without usage the area starts empty.
    if (this.conf.getResource("taskoutput.usage") != null) {
      taskOutput.append(this.conf.getResource("taskoutput.usage") + Conf.CR);

      if (separator != null) {
        taskOutput.append(separator + Conf.CR);
      }
    }

    scrollpaneTaskOutput = new JScrollPane(taskOutput);
    String vertical = this.conf.getResource("taskoutput.scrollbar.vertical");
    // Any value other than "asneeded", including a missing key, keeps the vertical scrollbar
    // always visible.
    if (vertical != null && vertical.equalsIgnoreCase("asneeded")) {
      scrollpaneTaskOutput.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    } else {
      scrollpaneTaskOutput.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    }

    String path = this.conf.getResource("taskoutput.image.background");

    if (path != null) {
      String inpath = this.conf.getResource("taskoutput.image.background.resize");
      // The unscaled image is installed here only when no resize key is set; with a resize key,
      // start() installs an image scaled to the text area instead.
      if (inpath == null || inpath.length() <= 0) {
        ImageIcon image = this.conf.loadIcon(path);
        if (image != null && image.getIconWidth() > 0 && image.getIconHeight() > 0) {
          log.debug("Background image: " + image + " width=" + image.getIconWidth() + " height=" + image.getIconHeight());
          // The text area is made non-opaque so that the image viewport behind it is visible
          // through the text.
          taskOutput.setOpaque(false);
          ImageViewport imgviewport = new ImageViewport(image);
          imgviewport.setView(taskOutput);
          scrollpaneTaskOutput.setViewport(imgviewport);
        } else {
          log.info("Cannot load background image");
        }
      }
    }

    add(scrollpaneTaskOutput, BorderLayout.CENTER);

    String value = this.conf.getResource("dnd");
    // Drops are accepted unless the key is exactly "disabled" (any case); the DropTarget routes
    // the drag events to this object with copy as the only action.
    if (value == null || !value.equalsIgnoreCase("disabled")) {
      new DropTarget(taskOutput, DnDConstants.ACTION_COPY, this, true);
    } else {
      log.info("DnD disabled");
    }
    // The key listener is added even when drag and drop is off, so Ctrl+V or Cmd+V still pastes.
    taskOutput.addKeyListener(this);

    value = this.conf.getResource("taskoutput.menu.popup.enabled");
    if (value != null && value.equalsIgnoreCase("true")) { // Create the popup menu.
      final JPopupMenu popup = new JPopupMenu();
      final String pasteStr = this.conf.getResource("taskoutput.menu.popup.paste");
      if (pasteStr != null) {
        pasteItem = new JMenuItem(pasteStr);
        pasteItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The lock is checked again when the item is chosen, in case an operation started
            // while the menu was open.
            if (e.getActionCommand().equalsIgnoreCase(pasteStr) && !lock) {
              paste();
            }
          }
        });

        popup.add(pasteItem);
      }

      // Add listener to components that can bring up popup
      // menus.
      MouseListener popupListener = new MouseAdapter() {
        // Platforms differ in which event is the popup trigger, so click, press and release all go
        // through checkPopup; left clicks are skipped here only.
        public void mouseClicked(MouseEvent e) {
          if (!SwingUtilities.isLeftMouseButton(e))
            checkPopup(e);
        }

        public void mousePressed(MouseEvent e) {
          checkPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
          checkPopup(e);
        }

        private void checkPopup(MouseEvent e) {
          // The item is enabled or disabled on every mouse event, so the menu always reflects the
          // current lock before it is shown.
          if (lock) {
            if (pasteItem != null) {
              pasteItem.setEnabled(false);
            }
          } else {
            if (pasteItem != null) {
              pasteItem.setEnabled(true);
            }
          }
          if (e.isPopupTrigger() && popup != null) {
            popup.show(e.getComponent(), e.getPoint().x, e.getPoint().y);
          }
        }
      };

      taskOutput.addMouseListener(popupListener);
    }

  }

  /**
   * Does something only when both the image key and a non-empty resize key are set. If the text
   * area still has zero width or height, nothing is replaced and nothing is logged, so it must run
   * after layout. Each call installs a new viewport.
   */
  public void start() {
    // follows the size of the text area
    String path = conf.getResource("taskoutput.image.background");
    String inpath = conf.getResource("taskoutput.image.background.resize");
    if (path != null && inpath != null && inpath.length() > 0) {
      ImageIcon image = conf.loadIcon(path);
      if (image != null && image.getIconWidth() > 0 && image.getIconHeight() > 0) {
        log.debug("Background image: " + image + " width=" + image.getIconWidth() + " height=" + image.getIconHeight());
        int w = taskOutput.getWidth();
        int h = taskOutput.getHeight();
        if (w > 0 && h > 0) {
          // The image is stretched to exactly the text area's width and height, so its aspect
          // ratio is not kept.
          image = new ImageIcon(image.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
          log.debug("Background image resized to width=" + image.getIconWidth() + " height=" + image.getIconHeight());
          taskOutput.setOpaque(false);
          ImageViewport imgviewport = new ImageViewport(image);
          imgviewport.setView(taskOutput);
          scrollpaneTaskOutput.setViewport(imgviewport);
        }
      } else {
        log.info("Cannot load background image");
      }

    }
  }

	public void setController(TransferController controller) {
		this.controller = controller;
	}

	public JTextArea getTaskOutput() {
		return taskOutput;
	}

	/**
	 * Moves the caret to the end of the text so the newest output scrolls into view. Off the event
	 * dispatch thread, the move is queued after any text already queued by appendText, so it lands
	 * behind that text.
	 */
	public void updateCaretPosition() {
		if (SwingUtilities.isEventDispatchThread()) {
			taskOutput.setCaretPosition(taskOutput.getDocument().getLength());
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					taskOutput.setCaretPosition(taskOutput.getDocument().getLength());
				}
			});
		}
	}

  /**
   * Controller callbacks can arrive on worker threads, so appending is queued with invokeLater
   * unless the caller is already on the event dispatch thread.
   */
  public void appendText(final String txt) {
    if (SwingUtilities.isEventDispatchThread()) {
      taskOutput.append(txt);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          taskOutput.append(txt);
        }
      });
    }
  }

	/**
	 * Records the transfer kind before the other callbacks need it; amount is updated only for a
	 * non-null list. The triggered message is printed for every kind.
	 */
	public void transferTriggered(List files, int type) {
    this.type = type;
    if (files != null) {
      amount = files.size();
      String temp = conf.getResource("taskoutput.upload.triggered");
      if (temp != null) {
        appendText(temp + Conf.CR);
        updateCaretPosition();
      }
    }
	}
	
  /**
   * The lock is cleared for every transfer kind, but the done message, with the file count as {0},
   * is written only for uploads with a non-null list.
   */
  public void transferDone(List files) {
    lock = false;

    if (this.type == UPLOAD) {
      String temp = conf.getResource("taskoutput.upload.done");
      if (temp != null && files != null) {
        Object[] args = { new Integer(files.size()) };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
        if (separator != null) {
          appendText(separator + Conf.CR);
        }
        updateCaretPosition();
      }
    }
  }
  
  /**
   * The name and size lines need both templates and a File object; the size goes in as {0} in
   * bytes. The "started" text has no line break, so the next message continues on the same line.
   */
  public void transferStarted(Object obj, long size) {
    if (this.type == UPLOAD) {
      lock = true;
      String temp = conf.getResource("taskoutput.upload.info");
      String temp2 = conf.getResource("taskoutput.upload.size");
      if (temp != null && temp2 != null) {
        if (obj != null && obj instanceof File) {
          File file = (File) obj;
          Object[] args = {file.getName()};
          String msg = conf.getFormattedMessage(temp, args);
          appendText(msg + Conf.CR);
          Object[] argsSize = { new Long(size) };
          temp2 = conf.getFormattedMessage(temp2, argsSize);
          appendText(temp2 + Conf.CR);
        }
        updateCaretPosition();
      }
      if (conf.getResource("taskoutput.upload.started") != null) {
        appendText(conf.getResource("taskoutput.upload.started"));
        updateCaretPosition();
      }
    }
  }

  public void dataRead(long readSize) {
  }

  /**
   * A completed message is shown for each completed upload. The second argument is the server's
   * answer, null for FTP or an empty answer, so it is not waited for.
   */
  public void transferCompleted(Object obj, byte[] response) {
    // The response bytes are not read; only the configured completed text and the separator are
    // written.
    if (this.type == UPLOAD
        && conf.getResource("taskoutput.upload.completed") != null) {
      appendText(conf.getResource("taskoutput.upload.completed") + Conf.CR);
      if (separator != null) {
        appendText(separator + Conf.CR);
      }
      updateCaretPosition();
    }
  }

  /**
   * The lock is cleared only when the cancelled transfer is an upload.
   */
  public void transferCancelled() {
    if (this.type == UPLOAD) {
      lock = false;

      if (conf.getResource("taskoutput.upload.cancelled") != null) {
        appendText(conf.getResource("taskoutput.upload.cancelled") + Conf.CR);
        if (separator != null) {
          appendText(separator + Conf.CR);
        }
        updateCaretPosition();
      }
    }
  }

  /**
   * The lock is cleared even when getErrorMessage returns null, in which case nothing is printed.
   */
  public void transferFailed(ClientException ex) {
    if (this.type == UPLOAD) {
      lock = false;
      String s = conf.getErrorMessage(ex);
      if (s != null) {
        appendText(s + Conf.CR);
        if (separator != null) {
          appendText(separator + Conf.CR);
        }
        updateCaretPosition();
      }
    }
  }

  /**
   * With 3 chunks of at most 1048576 bytes, the size template gets {0}=3 and {1}=1048576. The
   * separator and caret update run whenever the info template exists, even if obj is not a File.
   */
  public void splitTriggered(Object obj, long size, long max, long chunks, String base) {
    if (splitinfo == null || splitinfo.equalsIgnoreCase("enabled")) {
      String temp = conf.getResource("taskoutput.split.info");
      String temp2 = conf.getResource("taskoutput.split.size");
      if (temp != null) {
        if (obj != null && obj instanceof File && temp != null) {
          File file = (File) obj;
          Object[] args = { file.getName() };
          String msg = conf.getFormattedMessage(temp, args);
          appendText(msg + Conf.CR);
          if (temp2 != null) {
            // Arguments are {0} the number of chunks and {1} the chunk size.
            Object[] argsSize = { new Long(chunks), new Long(max) };
            temp2 = conf.getFormattedMessage(temp2, argsSize);
            appendText(temp2 + Conf.CR);
          }
        }
        if (separator != null) {
          appendText(separator + Conf.CR);
        }
        updateCaretPosition();
      }
    }
  }

  public void splitStarted(int index, long size) {
    // The lock is set even when split messages are disabled. The chunk message has no line break,
    // so the completed or failed text for the same index ends that line.
    lock = true;
    if (splitinfo == null || splitinfo.equalsIgnoreCase("enabled")) {
      String temp = conf.getResource("taskoutput.split.chunk.started");
      if (temp != null) {
        Object[] args = { new Integer(index) };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp);
      }
    }
  }

  public void dataSplit(long size) {
  }

  public void splitCompleted(int index) {
    lock = false;
    if (splitinfo == null || splitinfo.equalsIgnoreCase("enabled")) {
      String temp = conf.getResource("taskoutput.split.chunk.completed");
      if (temp != null) {
        Object[] args = { new Integer(index) };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
      }
    }
  }

  public void splitFailed(int index, ClientException ex) {
    lock = false;
    if (splitinfo == null || splitinfo.equalsIgnoreCase("enabled")) {
      String temp = conf.getResource("taskoutput.split.chunk.failed");
      if (temp != null) {
        // The exception text, not the chunk index, is the only argument of the failure template.
        Object[] args = { ex.getMessage() };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
      }
    }
  }

  public void compressStarted(Object obj, long size) {
    lock = true;
    // The message is shown only for a File source and only when compression messages are on; the
    // size is stored regardless.
    length = size; // needed for compressionrate
    // show this message only for single file compression (no piping)
    if ((zipinfo == null || zipinfo.equalsIgnoreCase("enabled")) && obj != null && obj instanceof File) {
      File file = (File) obj;
      String temp = conf.getResource("taskoutput.compress.started");
      if (temp != null) {
        Object[] args = { new String(file.getName()) };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp);
      }
    }
  }

	public void dataCompressed(long size) {
	}

  public void compressCompleted(Object obj, long compressedSize) {
    lock = false;
    if (zipinfo == null || zipinfo.equalsIgnoreCase("enabled")) {
      String temp = conf.getResource("taskoutput.compress.completed");
      if (temp != null) {
        // Rate in percent from the size stored by compressStarted, e.g. length 1000 and
        // compressedSize 250 gives round((1 - 0.25) * 100) = 75. An empty original gives 0.
        Object[] args = { new Integer(length > 0 ? (int) Math.round((1 - (compressedSize * 1.0) / (length * 1.0)) * 100) : 0) };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
      }
    }
  }

  public void compressFailed(ClientException ex) {
    lock = false;
    if (zipinfo == null || zipinfo.equalsIgnoreCase("enabled")) {
      String temp = conf.getResource("taskoutput.compress.failed");
      if (temp != null) {
        Object[] args = { ex.getMessage() };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
      }
    }
  }

  /**
   * Cancelling compression only releases the lock and writes no message.
   */
  public void compressCancelled() {
    lock = false;
  }

 /**
  * This method has two independent parts. A List target with the controller's preprocessing filter
  * prints the preprocessing message, with {0} set to filterid or, when that is null, to the file
  * count. A File target with any other filter prints a per-file line. preprocessingfilterid is
  * updated only when the first template exists and the target is a List.
  */
 public void filterStarting(Object target, String filterid, Object filter) {
    lock = true;
    String temp = conf.getResource("taskoutput.preprocessingfilter.starting");
    if (temp != null && target != null && target instanceof List) {
      preprocessingfilterid = filter;
      if (controller != null && preprocessingfilterid == controller.getPreProcessingFilter()) {
        String ms = filterid;
        if (ms == null) {
          ms = String.valueOf(amount);
        }
        Object[] args = { ms };
        appendText(conf.getFormattedMessage(temp, args));
      }
    }
    temp = conf.getResource("taskoutput.filter.starting");
    if (temp != null && target != null && target instanceof File) {
      File file = null;
      if (filter != controller.getPreProcessingFilter()) {
        file = (File) target;
      }
      if (file != null) {
        Object[] args = { file.getName() };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
      }
    }
  }

  public void filterStarted(Object target, String filterid, Object filter) {
    lock = true;
    String temp = conf.getResource("taskoutput.preprocessingfilter.started");
    if (temp != null) {
      preprocessingfilterid = filter;
      if (controller != null && preprocessingfilterid == controller.getPreProcessingFilter()) {
        String msg = "";
        if (target != null && target instanceof File) {
          File file = (File) target;
          msg = file.getName();
        }
        // The template receives {0} the filter id, {1} the file count as text, and {2} the file
        // name, or an empty string when the target is not a File.
        Object[] args = { filterid, String.valueOf(amount), msg };
        appendText(conf.getFormattedMessage(temp, args));
      }
    }
    temp = conf.getResource("taskoutput.filter.started");
    // Only filters other than the preprocessing filter get this line, and it has no line break so
    // the completed text can follow on it.
    if (temp != null && filter != controller.getPreProcessingFilter()) {
      Object[] args = { filterid };
      temp = conf.getFormattedMessage(temp, args);
      appendText(temp); // No CR appended
    }
  }

	public void dataFiltered(long filterSize) {
	}

	public void filterCompleted(Object target, String filterid) {
		lock = false;

		String temp = conf.getResource("taskoutput.preprocessingfilter.completed");
		if (temp != null) {
			// The completed text appears only if the stored filter is the preprocessing one. The
			// stored filter is reset only when this template exists, so without it the old
			// reference stays for later comparisons.
			if (controller != null && preprocessingfilterid == controller.getPreProcessingFilter()) {
				appendText(temp + Conf.CR);
			}
			preprocessingfilterid = null;
		}

		temp = conf.getResource("taskoutput.filter.completed");
		// The id "preprocessing" is skipped here, so the preprocessing run does not also print a
		// generic filter line.
		if (temp != null && !"preprocessing".equals(filterid)) {
			Object[] args = { filterid };
			temp = conf.getFormattedMessage(temp, args);
			appendText(temp + Conf.CR);
		}
	}

	public void filterFailed(ClientException ex) {
		lock = false;

		// The filter id of the failure is carried in the exception's extended message and decides
		// whether the generic failure line is printed.
		String filterid = ex.getExtMessage();

    String temp = conf.getResource("taskoutput.preprocessingfilter.failed");
    if (temp != null) {
      if (preprocessingfilterid == controller.getPreProcessingFilter()) {
        Object[] args = { ex.getMessage() };
        temp = conf.getFormattedMessage(temp, args);
        appendText(temp + Conf.CR);
      }
      preprocessingfilterid = null;
    }

		temp = conf.getResource("taskoutput.filter.failed");
		if (temp != null && !"preprocessing".equals(filterid)) {
			Object[] args = { ex.getMessage() };
			temp = conf.getFormattedMessage(temp, args);
			appendText(temp + Conf.CR);
		}
	}

  public void requestSent(Object info) {
    if (protocolinfo) {
      // Only String payloads are shown; the request text is the {0} of the template.
      if (info != null && info instanceof String && conf.getResource("taskoutput.protocol.request") != null) {
        Object[] args = { info };
        displayProtocolInfo(conf.getFormattedMessage(conf.getResource("taskoutput.protocol.request"), args));
      }
    }
  }

  public void responseReceived(Object info) {
    if (protocolinfo) {
      if (info != null && info instanceof String) {
        Object[] args = { info };
        displayProtocolInfo(conf.getFormattedMessage(conf.getResource("taskoutput.protocol.response"), args));
      }
    }
  }

  /**
   * Adds a line break only when the formatted text lacks one, so protocol lines never end with
   * two.
   */
  private void displayProtocolInfo(String value) {
    if (value.endsWith(Conf.CR)) {
      appendText(value);
    } else {
      appendText(value + Conf.CR);
    }
    updateCaretPosition();
  }

  public void dragEnter(DropTargetDragEvent evt) {
    // Rejecting early lets the drag cursor show that a drop is refused while locked or when the
    // data has no usable flavor.
    if (!isDragOk(evt)) {
      evt.rejectDrag();
      return;
    }
  }

  public void dragOver(DropTargetDragEvent evt) {
    if (!isDragOk(evt)) {
      evt.rejectDrag();
      return;
    }
  }

  public void dragExit(DropTargetEvent evt) {
  }

  public void dropActionChanged(DropTargetDragEvent evt) {
    if (!isDragOk(evt)) {
      evt.rejectDrag();
      return;
    }
  }

  public void drop(DropTargetDropEvent evt) {
    DataFlavor chosen = null;
    DataFlavor[] flavors = evt.getCurrentDataFlavors();
    // The first flavor in the offered order that is either a file list or a string is used, so an
    // earlier string flavor wins over a later file list.
    for (int i = 0; i < flavors.length; i++) {
      if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
        chosen = flavors[i];
        break;
      } else if (DataFlavor.stringFlavor.equals(flavors[i])) {
        chosen = flavors[i];
        break;
      }
    }

    if (chosen != null) {
      // When the source does not offer copy, the method returns without accepting or completing
      // the drop.
      if ((evt.getSourceActions() & DnDConstants.ACTION_COPY) == 0)
        return;
      evt.acceptDrop(DnDConstants.ACTION_COPY);
      try {
        // A failure anywhere in reading the data or in processDrop is logged and reported with
        // dropComplete(false); only a run with no exception reports success.
        Object object = evt.getTransferable().getTransferData(chosen);
        processDrop(object);
      } catch (IOException e) {
        log.info("Drop error", e);
        evt.dropComplete(false);
        return;
      } catch (UnsupportedFlavorException e) {
        log.info("Drop error", e);
        evt.dropComplete(false);
        return;
      } catch (Exception e) {
        log.info("Drop error", e);
        evt.dropComplete(false);
        return;
      }
      evt.dropComplete(true);
    }
  }

  /**
   * Same flavor search as drop. The result is false while locked, when neither flavor is offered,
   * or when the source does not allow copying.
   */
  protected boolean isDragOk(DropTargetDragEvent evt) {
    if (lock) {
      return false;
    }

    DataFlavor chosen = null;
    DataFlavor[] flavors = evt.getCurrentDataFlavors();
    for (int i = 0; i < flavors.length; i++) {
      if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
        chosen = flavors[i];
        break;
      } else if (DataFlavor.stringFlavor.equals(flavors[i])) {
        chosen = flavors[i];
        break;
      }
    }

    if (chosen != null) {
      if ((evt.getSourceActions() & DnDConstants.ACTION_COPY) != 0)
        return true;
      else
        return false;
    } else {
      return false;
    }
   }

  public void keyPressed(KeyEvent evt) {
    // Ctrl+V or Meta+V (Cmd on macOS) pastes only while no operation holds the lock.
    if (evt.getKeyCode() == KeyEvent.VK_V && (evt.isControlDown() || evt.isMetaDown()) && !lock) {
      paste();
    }
  }
  
  public void keyReleased(KeyEvent evt) {
  }

  public void keyTyped(KeyEvent evt) {
  }

  /**
   * A List is taken as File objects and turned into absolute paths without existence checks. A
   * String is split into lines that are cleaned and kept only if they name existing readable
   * files. In both cases controller.setSource followed by begin starts the upload; an empty result
   * starts nothing.
   */
  public void processDrop(Object object) {
    if (object instanceof List) {
      List list = (List) object;
      if (list != null && list.size() > 0) {
        List filelist = new ArrayList();
        ListIterator iter = list.listIterator();
        while (iter.hasNext()) {
          File file = (File) iter.next();
          filelist.add(file.getAbsolutePath());
        }
        controller.setSource(filelist);
        controller.begin();
      }
    } else if (object instanceof String) {
      String items = (String) object;
      if (items.length() > 0) {
        List filelist = new ArrayList();
        // StringTokenizer treats each character of the separator as a delimiter and skips empty
        // tokens, so with "\r\n" no blank entries remain; where the separator is "\n", a trailing
        // "\r" is left and removed below.
        StringTokenizer st = new StringTokenizer(items, System.getProperty("line.separator"));
        while (st.hasMoreTokens()) {
          String file = st.nextToken();
          if (file.startsWith("file://")) {
            file = file.substring("file://".length(), file.length());
            if (file.endsWith("\r")) {
              file = file.substring(0, file.length() - 1);
            }
            // strip a trailing NUL byte
            byte[] bytes = file.getBytes();
            if (bytes[bytes.length - 1] == 0) {
              file = file.substring(0, file.length() - 1);
            }
            // a file URI writes spaces and other characters as percent escapes; "+" stays itself
            file = URLDecoder.decode(file.replace("+", "%2B"), StandardCharsets.UTF_8);
          }
          if (file.length() > 0) {
            // A relative name is resolved against the working directory of the process.
            File f = new File(file);
            if (f.exists() && f.canRead()) {
              String absoluteFilename = f.getAbsolutePath();
              filelist.add(absoluteFilename);
            }
          }
        }
        if (filelist.size() > 0) {
          controller.setSource(filelist);
          controller.begin();
        }
      }
    } else {
      log.info("Unknown dropped objects");
    }
  }


  /**
   * A file list is preferred over plain text when the clipboard offers both; errors are only
   * logged, and a successful read goes through processDrop, which may start an upload.
   */
  public void paste() {
    log.info("Paste from clipboard");
    Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
    if (content != null) {
      try {
        Object object = null;
        if (content.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          object = content.getTransferData(DataFlavor.javaFileListFlavor);
        } else if (content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          object = content.getTransferData(DataFlavor.stringFlavor);
        }
        if (object != null) {
          processDrop(object);
        } else {
          log.info("Unsupported Flavor");
        }
      } catch (UnsupportedFlavorException ex) {
        log.info("Paste error", ex);
      } catch (IOException ex) {
        log.info("Paste error", ex);
      }
    }
  }

  /**
   * @return the lock
   */
  public boolean isLock() {
    // Reports the flag that the started and finished callbacks maintain.
    return lock;
  }

  /**
   * @param lock the lock to set
   */
  public void setLock(boolean lock) {
    // Lets other code block or release drops and pastes; the next started or finished callback
    // overwrites the value.
    this.lock = lock;
  }

}
