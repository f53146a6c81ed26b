package com.mf.mpos.pub;

import java.io.IOException;

/** Source of a firmware image for Controler.UpdatePos, with a progress callback. */
public interface IUpdatePosProc {
	int totalsize();

	void UpdateProcess(int current, int total);

	int read(byte[] buffer, int offset, int len) throws IOException;
}
