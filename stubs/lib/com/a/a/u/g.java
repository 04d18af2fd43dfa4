/*
 * Stand-in for the licence library's checker callback (g): a(errorCode) reports an error in the
 * application's setup, a(response, channel) the licence server's answer.
 */
package com.a.a.u;

public interface g
{
	/** applicationError(errorCode) */
	void a(int errorCode);

	/** answer(response, channel) */
	void a(int response, int channel);
}
