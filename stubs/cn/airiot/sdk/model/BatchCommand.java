/*
 * Stand-in for the AirIoT platform SDK (old generation, cn.airiot.sdk): a batch of commands. The
 * driver does not implement batchRun, so the stand-in carries nothing.
 */
package cn.airiot.sdk.model;

public class BatchCommand {
}
