package com.valdevel.appcore.server;

import com.valdevel.appcore.shared.SharedConstants;

/**
 * Constants of the server; every servlet implements it and so reaches the shared ones too.
 */
public interface ServerConstants extends SharedConstants {
}
