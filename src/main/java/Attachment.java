/*
 * Tracks one file of a message being transferred: its local folder and name, its server path,
 * size, state and chunk progress. Uploads read the local file through openInput, readChunk and
 * closeInput, and downloads append to it through openOutput and closeOutput. Byte and chunk
 * progress is also pushed to the owning ContactLine through addBytesDone and addChunk, so the
 * totals there stay in step. Input and output share one FileConnection field, so only one side
 * should be open at a time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class Attachment {
	private ContactLine owner;
	private String folderPath;
	private String fileName;
	private String baseName;
	public int typeCode;
	private String path;
	public long totalSize;
	/**
	 * New attachments start at STATE_NEW. The download loop in MessageSender only writes
	 * attachments in STATE_READY.
	 */
	public int state = STATE_NEW;
	public static final int STATE_NEW = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_DOWNLOADED = 2;
	public static final int STATE_UPLOADED = 4;
	/**
	 * The upload position is kept as a chunk count: currentChunk chunks of chunkSize bytes each,
	 * out of totalChunks.
	 */
	public int chunkSize;
	public int totalChunks;
	public int currentChunk;
	public long bytesDone = 0;
	private FileConnection fileConnection;
	private OutputStream outputStream;
	private InputStream inputStream;
	private byte[] imageData;
	private String cachedName;
	public Image thumbnail;

	public Attachment(ContactLine owner, int typeCode, String folderPath,
			String fileName, long size, Image thumbnail) {
		this.owner = owner;
		this.typeCode = typeCode;
		this.folderPath = folderPath;
		this.fileName = fileName;
		this.totalSize = size;
		this.thumbnail = thumbnail;
		this.path = "";
		this.state = STATE_NEW;
	}

	/**
	 * Takes baseName from path, between the last '/' and the last '.': "/a/b/photo.jpg" gives
	 * "photo". The path must have a '.' after its last '/', or substring throws.
	 */
	public Attachment(ContactLine owner, String fileName, String path,
			long size) {
		this.owner = owner;
		this.typeCode = Prefs.typeCodeOf(fileName);
		this.fileName = fileName;
		this.path = path;
		this.baseName = path.substring(path.lastIndexOf('/') + 1, path
				.lastIndexOf('.'));
		this.totalSize = size;
		this.state = STATE_READY;
	}

	public Attachment(ContactLine owner, String fileName, String folderPath,
			String path, String baseName, int typeCode, long totalSize,
			String cachedName, int state) {
		this.owner = owner;
		this.fileName = fileName;
		this.folderPath = folderPath;
		this.path = path;
		this.baseName = baseName;
		this.typeCode = typeCode;
		this.totalSize = totalSize;
		this.state = state;
		// Resumes byte progress from the size of the local file already on the phone. Negative
		// sizes become 0, and the result is added to the owner's running total.
		this.bytesDone = Prefs.sizeOf(new StringBuffer().append(folderPath).append(fileName).toString());
		if (this.bytesDone < 0)
			this.bytesDone = 0;
		this.owner.addTotalBytes(this.bytesDone);
		// If the cached thumbnail fails to load, the error is swallowed, leaving cachedName set
		// and thumbnail null.
		if (cachedName != null) {
			try {
				this.cachedName = cachedName;
				this.thumbnail = Prefs.loadImage(Prefs.cacheDir + cachedName);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Setting currentChunk and bytesDone to -1 makes isComplete false for any non-negative
	 * totalSize until progress is set again.
	 */
	public final void reset() {
		this.chunkSize = 0;
		this.totalChunks = 0;
		this.currentChunk = -1;
		this.bytesDone = -1;
	}

	public final String getFolderPath() {
		return this.folderPath != null ? this.folderPath : "";
	}

	public final String getFileName() {
		return this.fileName != null ? this.fileName : "";
	}

	public final String getBaseName() {
		return this.baseName != null ? this.baseName : "";
	}

	public final String getPath() {
		return this.path != null ? this.path : "";
	}

	public final String getPathStem() {
		// The path must contain a '.', or substring throws.
		return this.path.substring(0, this.path.lastIndexOf('.'));
	}

	public final boolean isReady() {
		return this.state == STATE_READY;
	}

	public final boolean hasThumbnail() {
		return this.thumbnail != null;
	}

	public final String getCachedName() {
		return this.cachedName != null ? this.cachedName : "";
	}

	public final void restoreState(String path, int chunkSize, int totalChunks,
			int currentChunk) {
		this.path = path;
		this.chunkSize = chunkSize;
		this.totalChunks = totalChunks;
		this.currentChunk = currentChunk;
	}

	public final void loadImage(byte[] data) {
		this.thumbnail = Image.createImage(data, 0, data.length);
		// The raw bytes are kept only so that cacheImage can write them out. cacheImage drops them
		// once they are saved.
		this.imageData = data;
	}

	public final void cacheImage() {
		if (this.thumbnail != null && this.imageData != null) {
			this.cachedName = Prefs.saveCachedImage(
					Prefs.cacheDir, this.fileName, this.imageData);
			this.imageData = null;
		}
	}

	public final void markReady() {
		this.state = STATE_READY;
	}

	public final void addChunk(int chunks) {
		this.owner.addCompletedUnits(chunks);
		this.currentChunk += chunks;
	}

	public final void addBytesDone(long bytes) {
		this.owner.addTotalBytes(bytes);
		this.bytesDone += bytes;
	}

	public final boolean isAllChunksDone() {
		// A currentChunk of 0 never counts as done, even when totalChunks is 0.
		return this.currentChunk != 0
				&& this.currentChunk == this.totalChunks;
	}

	public final boolean isComplete() {
		return this.bytesDone == this.totalSize;
	}

	public final boolean exists() {
		return Prefs.fileExists(new StringBuffer().append(folderPath).append(fileName).toString());
	}

	public final void prepareFile() {
		// Opening and closing the output creates the local file and syncs bytesDone with its size,
		// without writing anything.
		openOutput();
		closeOutput();
	}

	public final void resolveFileName() {
		String renamed;
		// The file name is replaced only by a non-empty result.
		if ((renamed = Prefs.findRenamed(this.folderPath, this.baseName, this.fileName)) != null
				&& renamed.length() > 0)
			this.fileName = renamed;
	}

	public final boolean openInput() {
		try {
			this.fileConnection = (FileConnection) Connector
					.open(new StringBuffer().append(this.folderPath).append(this.fileName).toString(),
							Connector.READ);
			this.inputStream = this.fileConnection.openInputStream();
			if (this.currentChunk != 0) {
				// The byte offset to resume from. For example, currentChunk 3 with chunkSize 16384
				// skips 49152 bytes, at most one chunkSize per skip call.
				long skip = this.currentChunk * this.chunkSize;
				// An offset past the end of a file that has shrunk since can't be resumed.
				if (skip > this.fileConnection.fileSize())
					return false;
				while (skip > 0)
					skip -= this.inputStream.skip(this.chunkSize);
			}
			return true;
		} catch (IOException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}

	public final void closeInput() {
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
			}
			this.inputStream = null;
		}
		if (this.fileConnection != null) {
			try {
				this.fileConnection.close();
			} catch (IOException e) {
			}
			this.fileConnection = null;
		}
	}

	public final int readChunk(byte[] buffer, int chunkIndex) {
		int bytesRead = 0;
		long readSize = this.chunkSize;
		// The last chunk index gets a different read length from the full chunkSize: what remains.
		if (chunkIndex == this.totalChunks - 1)
			readSize = this.totalSize - (long) chunkIndex * this.chunkSize;
		try {
			// One read may return fewer bytes than asked for. On an IOException the method returns
			// 0.
			bytesRead = this.inputStream.read(buffer, 0, (int) readSize);
		} catch (IOException e) {
		}
		return bytesRead;
	}

	public final OutputStream openOutput() {
		try {
			if (getFolderPath().length() == 0)
				this.folderPath = Prefs.folderFor(this.fileName);
			this.fileConnection = Prefs.openFile(this.folderPath,
					this.baseName);
			// An incomplete download resumes at the size already on disk, and the owner recounts
			// its totals from that.
			if (!isComplete()) {
				this.bytesDone = this.fileConnection.fileSize();
				this.owner.recountBytes();
			}
			// folderPath becomes the full file URL, so that exists and the resume size lookup in
			// the constructor find the same file later.
			this.folderPath = new StringBuffer().append("file://").append(this.fileConnection.getPath())
					.toString();
			// Opening the stream at bytesDone makes new writes append after the bytes already
			// saved.
			this.outputStream = this.fileConnection
					.openOutputStream(this.bytesDone);
		} catch (IOException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
		return this.outputStream;
	}

	public final void closeOutput() {
		// The stream is closed before the connection it came from.
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
			}
			this.outputStream = null;
		}
		if (this.fileConnection != null) {
			try {
				this.fileConnection.close();
			} catch (IOException e) {
			}
			this.fileConnection = null;
		}
	}
}
