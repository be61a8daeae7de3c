/*
 * Chat-style list of server messages plus locally pending ones. refreshMessages first lets
 * PendingMessage.sendAll try to send queued messages. Its callback fetches the server list,
 * appends the messages still pending and swaps them into the list on the main thread. sendMessage
 * queues the text, shows it at once, then refreshes.
 */
package com.ralveto.vel.module.message;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Api;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.PendingMessage;
import com.ralveto.web.Message;

import java.util.ArrayList;
import java.util.List;

public class MessagesActivity extends ListActivity {
	/**
	 * Shared with the adapter, so it is only changed in place (add, clear, addAll) and never
	 * reassigned.
	 */
	private List<Message> messages = new ArrayList<Message>();
	private MessageAdapter adapter;
	private EditText txtMessage;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.message_list);
		txtMessage = (EditText) findViewById(R.id.text);
		adapter = new MessageAdapter(this, messages);
		ViewUtils.updateAdapter(this, adapter);
		refreshMessages();
	}

	private void refreshMessages() {
		PendingMessage.sendAll(this, new Runnable() {
			@Override public void run() {
				final MessagesActivity context = MessagesActivity.this;
				try {
					// The result is copied into a new list so the pending messages can be appended
					// without changing what Api returned.
					final List<Message> list = new ArrayList<Message>(Api.listMessages(context, 0));
					list.addAll(PendingMessage.toMessages(context));
					// messages and the adapter are changed only on the main thread.
					ViewUtils.runOnMainThread(context, new Runnable() {
						@Override public void run() {
							messages.clear();
							messages.addAll(list);
							refreshView();
						}
					});
				} catch (Exception e) {
					// On failure the toast shows the error, and the list keeps its previous
					// contents.
					ViewUtils.toastOnMainThread(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void sendMessage(View ignored) {
		// Blank or whitespace-only input trims to null and sends nothing.
		final String text = StringUtils.trimToNull(txtMessage.getText());
		if (text != null) {
			txtMessage.setText(null);
			PendingMessage message = PendingMessage.newMessage(this, text);
			messages.add(message.toMessage());
			refreshView();
			refreshMessages();
		}
	}

	private void refreshView() {
		adapter.notifyDataSetChanged();
		// Scrolls to the newest entry; on an empty list the position is -1.
		getListView().setSelection(messages.size() - 1);
	}
}
