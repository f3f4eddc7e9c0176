/*
 * Lets the user set how the receiver is mounted by swiping on a plane image, and stores that
 * mounting in a register copy that is passed to the application. onCreate copies the current
 * model's registers into a local struct. It decodes axis2aircraft and axisDirection into a side
 * (0–3) and a rotation (0 or 180) and draws the matching receiver image. Each accepted swipe
 * changes the side or the rotation, then setOrientation encodes them back into the registers,
 * hands the struct to synchronizeStructs, and decodes again so the image and the registers agree.
 * onResume attaches the shared sync button and a message handler, and onPause detaches both, saves
 * models and sends a save-flash command.
 */
package org.brinodex.programmer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialReceiverOrientation;

public class ReceiverOrientation extends AppCompatActivity {
	private final String TAG = ReceiverOrientation.class.getSimpleName();

	public Model currentModel;
	public ProgressDialog progressDialog;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final String DEBUG_TAG = "Velocity";
	/**
	 * Angle in degrees passed to setRotation; currentRotation is only ever 0 or this value.
	 */
	private static final int ROTATION_HALF_TURN = 180;

	private VelocityTracker mVelocityTracker = null;

	/**
	 * Touch-down point and the displacement from it, kept across the events of one gesture;
	 * distance is start minus current, so a drag to the right gives a negative distanceX.
	 */
	int initialX = 0;
	int initialY = 0;
	int distanceX = 0;
	int distanceY = 0;
	/**
	 * 0 to 3 selects the up/right/down/left image and wraps around in both directions.
	 */
	private int currentSide = 0;
	private int currentRotation = 0;
	/**
	 * Working copy of the model's registers; setOrientation edits it and then passes it to
	 * synchronizeStructs.
	 */
	private Structs registerStruct;
	private Handler handler;
	public ImageView receiverImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().hide();
		}

		setContentView(R.layout.activity_receiver_orientation);

		currentModel = ((AS3XManager) getApplication()).modelCache
				.getCurrentModel();
		// Built from the byte form of the current model's registers and identity, so swipes change
		// this struct rather than the model's fields.
		registerStruct = new Structs(
				currentModel.registerStruct.regs.getAsByte(),
				currentModel.registerStruct.identity.getAsByte());

		receiverImage = (ImageView) findViewById(R.id.receiver_orientation_image);
		ImageView backImage = (ImageView) findViewById(R.id.receiver_orientation_plane_image);

		// Swipes on the plane image change the receiver side and rotation
		backImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int abs_X;
				int abs_Y;
				int action = MotionEventCompat.getActionMasked(event);
				switch (action) {
				case (MotionEvent.ACTION_DOWN):
					Log.d(DEBUG_TAG, "Action was TOUCHDOWN");
					initialX = (int) event.getX();
					initialY = (int) event.getY();
					// Cleared on each touch-down so a tap with no MOVE is not read as the previous
					// gesture's swipe.
					distanceX = 0;
					distanceY = 0;
					break;

				case (MotionEvent.ACTION_MOVE):
					// Example: down at x=300 and last move at x=420 gives distanceX = -120, which
					// the UP branch treats as a swipe to the right.
					distanceX = (int) (initialX - event.getX());
					distanceY = (int) (initialY - event.getY());
					Log.d(DEBUG_TAG, "Action was MOVE X= " + distanceX
							+ " Y = " + distanceY);
					break;

				case (MotionEvent.ACTION_UP):
					if (distanceX < 0) {
						abs_X = -distanceX;
					} else {
						abs_X = distanceX;
					}
					if (distanceY < 0) {
						abs_Y = -distanceY;
					} else {
						abs_Y = distanceY;
					}
					// A swipe needs at least 50 px on one axis, and the larger axis decides its
					// kind; for example dx=-80, dy=30 gives 80 > 30 with dx < 0, so RIGHT, and
					// side 3 wraps to 0.
					if (abs_X >= 50 || abs_Y >= 50) {
						if (abs_X > abs_Y) {
							if (distanceX < 0) {
								Log.d(DEBUG_TAG, "Action was RIGHT");
								currentSide += 1;

								if (currentSide > 3) {
									currentSide = 0;
								}
							} else {
								Log.d(DEBUG_TAG, "Action was LEFT");
								currentSide -= 1;
								if (currentSide < 0) {
									currentSide = 3;
								}
							}
						} else {
							// In both vertical directions the rotation toggles between 0 and 180
							// and the same rotate_up animation is set on the image.
							Animation rotateUp = AnimationUtils.loadAnimation(
									getApplicationContext(), R.anim.rotate_up);

							if (distanceY < 0) {
								Log.d(DEBUG_TAG, "Action was DOWN");
								if (currentRotation == ROTATION_HALF_TURN) {

									receiverImage.setAnimation(rotateUp);

									currentRotation = 0;
								} else {
									receiverImage.setAnimation(rotateUp);
									currentRotation = ROTATION_HALF_TURN;

								}
							} else {
								Log.d(DEBUG_TAG, "Action was UP");
								if (currentRotation == ROTATION_HALF_TURN) {
									receiverImage.setAnimation(rotateUp);

									currentRotation = 0;
								} else {
									receiverImage.setAnimation(rotateUp);

									currentRotation = ROTATION_HALF_TURN;

								}
							}
						}
						// Reached only after an accepted swipe, so shorter touches leave the
						// registers and the image unchanged.
						setOrientation();

					}
					break;

				case (MotionEvent.ACTION_CANCEL):
					Log.d(DEBUG_TAG, "Action was CANCEL");
					break;

				case (MotionEvent.ACTION_OUTSIDE):
					Log.d(DEBUG_TAG,
							"Movement occurred outside bounds of current screen element");
					break;
				default:
					break;
				}
				// Returning true for every event, including ACTION_DOWN, keeps the following MOVE
				// and UP events coming to this listener.
				return true;
			}
		});

		// Decodes the stored registers before drawing; if they hold a pair not in the table, side
		// and rotation keep their initial 0.
		getOrientation();
		setImageOrientation();

		// Outside wizard mode the back and next buttons are hidden but still take up their space.
		if (!(((AS3XManager) getApplication()).wizardMode)) {
			Button back = (Button) findViewById(R.id.back_button);
			Button next = (Button) findViewById(R.id.next_button);

			back.setVisibility(View.INVISIBLE);
			next.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.v(TAG, "receiverImage getWidth " +  receiverImage.getWidth());
			Log.v(TAG, "receiverImage getHeight " +  receiverImage.getHeight());

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.setOrientation(this);

		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.receiver_orientation_main_frame);

		// The sync button belongs to the application and is shared; it is added here and removed
		// in onPause, since a view can have only one parent at a time.
		Button syncButton = ((AS3XManager) getApplication()).getSyncButton();

		if (((AS3XManager) getApplication()).wizardMode) {
			FrameLayout.LayoutParams syncParams =
					(FrameLayout.LayoutParams) syncButton.getLayoutParams();
			// In wizard mode the button gets a top margin of 10 and a right margin of 50.
			syncParams.setMargins(0, 10, 50, 0);
		}
		mainFrame.addView(syncButton);

		// A new handler is made on every resume and registered with the application; onPause
		// removes this same instance.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 6: receiver out of sync, 7: progress step, 8: readings updated
				if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
					Toast.makeText(getApplicationContext(),
							"Receiver Out of Sync", Toast.LENGTH_SHORT).show();

					progressDialog = ProgressDialog
							.show(ReceiverOrientation.this, "",
									"Reading Receiver");

					// Eight update steps fill the bar, and each UPDATE message advances it by one.
					progressDialog.setMax(8);
					progressDialog.setProgress(0);
				} else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
					progressDialog.setProgress(progressDialog.getProgress() + 1);
				} else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				super.handleMessage(msg);
			}
		};
		Log.v(TAG, "addHandler from " + TAG);
		((AS3XManager) getApplication()).addHandler(handler);
	}

	@Override
	public void onPause() {
		super.onPause();
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.receiver_orientation_main_frame);

		// Leaving the screen removes the button, saves the models, unregisters the handler and
		// then sends the save-flash command, in that order.
		mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());

		((AS3XManager) getApplication()).saveModels();
		Log.v(TAG, "removeHandler from " + TAG);

		((AS3XManager) getApplication()).removeHandler(handler);
		((AS3XManager) getApplication()).sendSaveFlashCommand();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.receiver_orientation, menu);
		return true;
	}

	/**
	 * Picks the drawable for the side and sets the view rotation in degrees; a side outside 0 to 3
	 * keeps the current drawable.
	 */
	private void setImageOrientation() {
		if (currentSide == 0) {
			receiverImage.setImageResource(R.drawable.receiver_up);
		} else if (currentSide == 1) {
			receiverImage.setImageResource(R.drawable.receiver_right);
		} else if (currentSide == 2) {
			receiverImage.setImageResource(R.drawable.receiver_down);
		} else if (currentSide == 3) {
			receiverImage.setImageResource(R.drawable.receiver_left);
		}
		receiverImage.setRotation(currentRotation);
	}

	/**
	 * Encodes side and rotation into two register fields: sides 0 and 2 use axis2aircraft 36,
	 * sides 1 and 3 use 24, and each side has one axisDirection for rotation 0 and another for
	 * 180.
	 */
	void setOrientation() {
		if (currentSide == 0) {

			registerStruct.regs.system.axis2aircraft = 36;
			if (currentRotation == 0) {
				registerStruct.regs.system.axisDirection = 7;
			} else {
				registerStruct.regs.system.axisDirection = 4;
			}
		} else if (currentSide == 1) {

			registerStruct.regs.system.axis2aircraft = 24;
			if (currentRotation == 0) {
				registerStruct.regs.system.axisDirection = 5;
			} else {
				registerStruct.regs.system.axisDirection = 6;
			}
		} else if (currentSide == 2) {

			registerStruct.regs.system.axis2aircraft = 36;
			if (currentRotation == 0) {
				registerStruct.regs.system.axisDirection = 1;
			} else {
				registerStruct.regs.system.axisDirection = 2;
			}
		} else if (currentSide == 3) {

			registerStruct.regs.system.axis2aircraft = 24;
			if (currentRotation == 0) {
				registerStruct.regs.system.axisDirection = 3;
			} else {
				registerStruct.regs.system.axisDirection = 0;
			}
		}
		((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
		getOrientation();
		setImageOrientation();
	}

	/**
	 * Inverse of setOrientation; for example axis2aircraft 24 with axisDirection 0 gives side 3
	 * and rotation 180, and any unmatched pair leaves both fields unchanged.
	 */
	void getOrientation() {
		if (registerStruct.regs.system.axis2aircraft == 36) {
			if (registerStruct.regs.system.axisDirection == 7) {
				currentSide = 0;
				currentRotation = 0;
			} else if (registerStruct.regs.system.axisDirection == 4) {
				currentSide = 0;
				currentRotation = ROTATION_HALF_TURN;
			} else if (registerStruct.regs.system.axisDirection == 1) {
				currentSide = 2;
				currentRotation = 0;
			} else if (registerStruct.regs.system.axisDirection == 2) {
				currentSide = 2;
				currentRotation = ROTATION_HALF_TURN;
			}
		} else if (registerStruct.regs.system.axis2aircraft == 24) {
			if (registerStruct.regs.system.axisDirection == 5) {
				currentSide = 1;
				currentRotation = 0;
			} else if (registerStruct.regs.system.axisDirection == 6) {
				currentSide = 1;
				currentRotation = ROTATION_HALF_TURN;
			} else if (registerStruct.regs.system.axisDirection == 3) {
				currentSide = 3;
				currentRotation = 0;
			} else if (registerStruct.regs.system.axisDirection == 0) {
				currentSide = 3;
				currentRotation = ROTATION_HALF_TURN;
			}
		}
	}

	/**
	 * Returns BACK to the calling screen with "current" set to "0", then closes.
	 */
	public void backButtonPressed(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "BACK");
		returnIntent.putExtra("current", "0");
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Same as back but with result NEXT, for the caller to move forward.
	 */
	public void nextButtonPressed(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "NEXT");
		returnIntent.putExtra("current", "0");
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	public void showTutorialView(View v)
	{
		Intent intent = new Intent(ReceiverOrientation.this, TutorialReceiverOrientation.class);
		startActivity(intent);	
	}
}
