package com.pelsavio.tmmssuite.supporttool.report.sender;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.supporttool.model.SftpConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;

/**
 * Puts the report file (or the config's upload file) by SFTP into the upload path, else the
 * default folder, of the configured server.
 */
public class SftpReportSender extends ReportSender {
	private final String tag = LogTagUtil.getTag(SftpReportSender.class);

	@Override
	public boolean send() {
		SftpConfig config = commData.getSftpConfig();
		File file = reportFile != null ? reportFile : config.getUploadFile();
		if (file == null || !file.isFile()) {
			return false;
		}
		String folder = config.getUploadPath() != null ? config.getUploadPath() : config.getDefaultFolder();
		Session session = null;
		try {
			session = new JSch().getSession(config.getAccount(), config.getHost(), config.getPort());
			session.setPassword(config.getPassword());
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(20000);
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(20000);
			String path = "";
			for (String part : folder.split("/")) {
				if (part.isEmpty()) {
					continue;
				}
				path += "/" + part;
				try {
					sftp.mkdir(path);
				} catch (Exception e) {
					// the folder is there already
				}
			}
			sftp.put(file.getAbsolutePath(), folder + "/" + file.getName());
			sftp.disconnect();
			return true;
		} catch (Exception e) {
			Logger.info(tag, "sftp send failed: " + e.getMessage());
			return false;
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
	}
}
