package com.elvara.common.log;

/**
 * The support log file writer that Log uses; the twin of FileLoggerS, which LogS uses.
 */
public class FileLogger extends FileLoggerS {
}
