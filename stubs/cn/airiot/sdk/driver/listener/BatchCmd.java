/*
 * Stand-in for the AirIoT driver SDK (new generation): a batch of commands. The driver does not support
 * batchRun, so the stand-in carries nothing.
 */
package cn.airiot.sdk.driver.listener;

public class BatchCmd<C> {
}
