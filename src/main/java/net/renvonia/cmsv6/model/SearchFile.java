package net.renvonia.cmsv6.model;

import com.icarvisions.iCarView.R;

/**
 * A recording found by the device file search. PlaybackListActivity fills it from one record
 * "name;year;month;day;begin;end;devIdno;chn;len;type;location;svrId"; fileInfo is the whole
 * record, handed back to the player. Begin and end are seconds of the day.
 */
public class SearchFile {

	private String fileInfo;
	private String name;
	private int year;
	private int month;
	private int day;
	private int beginTime;
	private int endTime;
	private String devIdno;
	private int chn;
	private int fileLength;
	private int fileType;
	private int location;
	private int svrId;
	private boolean isPlaying;

	/**
	 * String resource of a file type: -1 all, 0 normal, 1 alarm.
	 */
	public static Integer sGetFileTypeRsID(int fileType) {
		switch (fileType) {
		case 0:
			return R.string.playback_file_normal;
		case 1:
			return R.string.playback_file_alarm;
		default:
			return R.string.playback_file_all;
		}
	}

	/**
	 * Date and begin time of the file, e.g. "2024-03-05 08:30:00".
	 */
	public String getFileTime() {
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, beginTime / 3600,
				beginTime % 3600 / 60, beginTime % 60);
	}

	public String getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(String fileInfo) {
		this.fileInfo = fileInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public String getDevIdno() {
		return devIdno;
	}

	public void setDevIdno(String devIdno) {
		this.devIdno = devIdno;
	}

	public int getChn() {
		return chn;
	}

	public void setChn(int chn) {
		this.chn = chn;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setSvrId(int svrId) {
		this.svrId = svrId;
	}

	public boolean getIsPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
}
