package net.jaldanix.IOTcontrol;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jaldanix.SDK.CallBackFun;

/**
 * Activity that shows one frame and one label per I/O channel, in four groups: DI and DO with 20
 * slots each, TI with 12 and TO with 2. It also takes SDK callbacks through CallBackFun.
 */
public class MuseClient extends Activity implements CallBackFun {

	/**
	 * Label for each DI slot. The number in the name is the slot, starting at 1.
	 */
	private TextView lblDI1;
	private TextView lblDI2;
	private TextView lblDI3;
	private TextView lblDI4;
	private TextView lblDI5;
	private TextView lblDI6;
	private TextView lblDI7;
	private TextView lblDI8;
	private TextView lblDI9;
	private TextView lblDI10;
	private TextView lblDI11;
	private TextView lblDI12;
	private TextView lblDI13;
	private TextView lblDI14;
	private TextView lblDI15;
	private TextView lblDI16;
	private TextView lblDI17;
	private TextView lblDI18;
	private TextView lblDI19;
	private TextView lblDI20;

	private TextView lblDO1;
	private TextView lblDO2;
	private TextView lblDO3;
	private TextView lblDO4;
	private TextView lblDO5;
	private TextView lblDO6;
	private TextView lblDO7;
	private TextView lblDO8;
	private TextView lblDO9;
	private TextView lblDO10;
	private TextView lblDO11;
	private TextView lblDO12;
	private TextView lblDO13;
	private TextView lblDO14;
	private TextView lblDO15;
	private TextView lblDO16;
	private TextView lblDO17;
	private TextView lblDO18;
	private TextView lblDO19;
	private TextView lblDO20;

	private TextView lblTI1;
	private TextView lblTI2;
	private TextView lblTI3;
	private TextView lblTI4;
	private TextView lblTI5;
	private TextView lblTI6;
	private TextView lblTI7;
	private TextView lblTI8;
	private TextView lblTI9;
	private TextView lblTI10;
	private TextView lblTI11;
	private TextView lblTI12;

	private TextView lblTO1;
	private TextView lblTO2;

	/**
	 * Container per slot. Its visibility decides whether the slot shows.
	 */
	private LinearLayout frameDI1;
	private LinearLayout frameDI2;
	private LinearLayout frameDI3;
	private LinearLayout frameDI4;
	private LinearLayout frameDI5;
	private LinearLayout frameDI6;
	private LinearLayout frameDI7;
	private LinearLayout frameDI8;
	private LinearLayout frameDI9;
	private LinearLayout frameDI10;
	private LinearLayout frameDI11;
	private LinearLayout frameDI12;
	private LinearLayout frameDI13;
	private LinearLayout frameDI14;
	private LinearLayout frameDI15;
	private LinearLayout frameDI16;
	private LinearLayout frameDI17;
	private LinearLayout frameDI18;
	private LinearLayout frameDI19;
	private LinearLayout frameDI20;

	private LinearLayout frameDO1;
	private LinearLayout frameDO2;
	private LinearLayout frameDO3;
	private LinearLayout frameDO4;
	private LinearLayout frameDO5;
	private LinearLayout frameDO6;
	private LinearLayout frameDO7;
	private LinearLayout frameDO8;
	private LinearLayout frameDO9;
	private LinearLayout frameDO10;
	private LinearLayout frameDO11;
	private LinearLayout frameDO12;
	private LinearLayout frameDO13;
	private LinearLayout frameDO14;
	private LinearLayout frameDO15;
	private LinearLayout frameDO16;
	private LinearLayout frameDO17;
	private LinearLayout frameDO18;
	private LinearLayout frameDO19;
	private LinearLayout frameDO20;

	/**
	 * Paired DI/DO row frames, numbered from 2. Each is visible when either the DI or the DO count
	 * reaches its number.
	 */
	private LinearLayout frameDIDO2;
	private LinearLayout frameDIDO3;
	private LinearLayout frameDIDO4;
	private LinearLayout frameDIDO5;
	private LinearLayout frameDIDO6;
	private LinearLayout frameDIDO7;
	private LinearLayout frameDIDO8;
	private LinearLayout frameDIDO9;
	private LinearLayout frameDIDO10;
	private LinearLayout frameDIDO11;
	private LinearLayout frameDIDO12;
	private LinearLayout frameDIDO13;
	private LinearLayout frameDIDO14;
	private LinearLayout frameDIDO15;
	private LinearLayout frameDIDO16;
	private LinearLayout frameDIDO17;
	private LinearLayout frameDIDO18;
	private LinearLayout frameDIDO19;
	private LinearLayout frameDIDO20;

	/**
	 * TI and TO frames are set to GONE when unused, so they take no space.
	 */
	private LinearLayout frameTI1;
	private LinearLayout frameTI2;
	private LinearLayout frameTI3;
	private LinearLayout frameTI4;
	private LinearLayout frameTI5;
	private LinearLayout frameTI6;
	private LinearLayout frameTI7;
	private LinearLayout frameTI8;
	private LinearLayout frameTI9;
	private LinearLayout frameTI10;
	private LinearLayout frameTI11;
	private LinearLayout frameTI12;

	private LinearLayout frameTO1;
	private LinearLayout frameTO2;

	/**
	 * Pipe-separated display names, one field per slot in slot order. An empty or missing field
	 * falls back to the slot's string resource. The TI, TO and DO mappings must be non-null
	 * whenever config_ui runs.
	 */
	private String m_strNameMapping_DI;
	private String m_strNameMapping_DO;
	private String m_strNameMapping_TI;
	private String m_strNameMapping_TO;

	/**
	 * Shows the first v_nXX slots of each group and labels them from the matching name mapping.
	 * Counts above a group's size are ignored: 12 for TI, 2 for TO, and 20 for DI and DO. Negative
	 * counts show no slot. Every slot is assigned on each call, so calling again with smaller
	 * counts hides the slots that were shown before.
	 */
	private void config_ui(int v_nDI, int v_nDO, int v_nTI, int v_nTO) {

		String[] arrayTmp;

		// This entry uses an empty log tag, unlike the "MuseClient" tag used below.
		Log.i("", "in config_ui(), DI=" + v_nDI +
				", DO=" + v_nDO +
				", TI=" + v_nTI +
				", TO=" + v_nTO );

		/*###################################
		 * TI
		 ###################################*/

		Log.i("MuseClient", "m_strNameMapping_TI=" + m_strNameMapping_TI);

		// The pattern is a regex, so the pipe must be escaped; a bare "|" would split between
		// every character. String.split also drops trailing empty fields, so "A|B|" gives 2
		// entries and "" gives 1 empty entry. A null mapping throws here, so m_strNameMapping_TI
		// must be set before this call.
		arrayTmp = m_strNameMapping_TI.split("\\|");

		if (v_nTI >= 1) {
			frameTI1.setVisibility(View.VISIBLE);

			// A slot takes the field at its own position, and index 0 is slot 1. If the field is
			// past the end of the split result or is empty, the slot gets the string resource with
			// the same name instead. For example, "Pump||Fan" labels slot 2 with the lblTI2
			// resource.
			if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
				lblTI1.setText(arrayTmp[0]);
			} else {
				lblTI1.setText(getString(R.string.lblTI1));
			}
		} else {
			frameTI1.setVisibility(View.GONE);
		}

		if (v_nTI >= 2) {
			frameTI2.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
				lblTI2.setText(arrayTmp[1]);
			} else {
				lblTI2.setText(getString(R.string.lblTI2));
			}
		} else {
			frameTI2.setVisibility(View.GONE);
		}

		if (v_nTI >= 3) {
			frameTI3.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 3 && arrayTmp[2] != null && !arrayTmp[2].equals("")) {
				lblTI3.setText(arrayTmp[2]);
			} else {
				lblTI3.setText(getString(R.string.lblTI3));
			}
		} else {
			frameTI3.setVisibility(View.GONE);
		}

		if (v_nTI >= 4) {
			frameTI4.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 4 && arrayTmp[3] != null && !arrayTmp[3].equals("")) {
				lblTI4.setText(arrayTmp[3]);
			} else {
				lblTI4.setText(getString(R.string.lblTI4));
			}
		} else {
			frameTI4.setVisibility(View.GONE);
		}

		if (v_nTI >= 5) {
			frameTI5.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 5 && arrayTmp[4] != null && !arrayTmp[4].equals("")) {
				lblTI5.setText(arrayTmp[4]);
			} else {
				lblTI5.setText(getString(R.string.lblTI5));
			}
		} else {
			frameTI5.setVisibility(View.GONE);
		}

		if (v_nTI >= 6) {
			frameTI6.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 6 && arrayTmp[5] != null && !arrayTmp[5].equals("")) {
				lblTI6.setText(arrayTmp[5]);
			} else {
				lblTI6.setText(getString(R.string.lblTI6));
			}
		} else {
			frameTI6.setVisibility(View.GONE);
		}

		if (v_nTI >= 7) {
			frameTI7.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 7 && arrayTmp[6] != null && !arrayTmp[6].equals("")) {
				lblTI7.setText(arrayTmp[6]);
			} else {
				lblTI7.setText(getString(R.string.lblTI7));
			}
		} else {
			frameTI7.setVisibility(View.GONE);
		}

		if (v_nTI >= 8) {
			frameTI8.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 8 && arrayTmp[7] != null && !arrayTmp[7].equals("")) {
				lblTI8.setText(arrayTmp[7]);
			} else {
				lblTI8.setText(getString(R.string.lblTI8));
			}
		} else {
			frameTI8.setVisibility(View.GONE);
		}

		if (v_nTI >= 9) {
			frameTI9.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 9 && arrayTmp[8] != null && !arrayTmp[8].equals("")) {
				lblTI9.setText(arrayTmp[8]);
			} else {
				lblTI9.setText(getString(R.string.lblTI9));
			}
		} else {
			frameTI9.setVisibility(View.GONE);
		}

		if (v_nTI >= 10) {
			frameTI10.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 10 && arrayTmp[9] != null && !arrayTmp[9].equals("")) {
				lblTI10.setText(arrayTmp[9]);
			} else {
				lblTI10.setText(getString(R.string.lblTI10));
			}
		} else {
			frameTI10.setVisibility(View.GONE);
		}

		if (v_nTI >= 11) {
			frameTI11.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 11 && arrayTmp[10] != null && !arrayTmp[10].equals("")) {
				lblTI11.setText(arrayTmp[10]);
			} else {
				lblTI11.setText(getString(R.string.lblTI11));
			}
		} else {
			frameTI11.setVisibility(View.GONE);
		}

		if (v_nTI >= 12) {
			frameTI12.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 12 && arrayTmp[11] != null && !arrayTmp[11].equals("")) {
				lblTI12.setText(arrayTmp[11]);
			} else {
				lblTI12.setText(getString(R.string.lblTI12));
			}
		} else {
			frameTI12.setVisibility(View.GONE);
		}

		/*###################################
		 * TO
		 ###################################*/

		Log.i("MuseClient", "m_strNameMapping_TO=" + m_strNameMapping_TO);

		// The TO mapping follows the same split rules as TI. It must be non-null even when v_nTO
		// is 0, because it is split before the count is checked.
		arrayTmp = m_strNameMapping_TO.split("\\|");

		if (v_nTO >= 1) {
			frameTO1.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
				lblTO1.setText(arrayTmp[0]);
			} else {
				lblTO1.setText(getString(R.string.lblTO1));
			}
		} else {
			frameTO1.setVisibility(View.GONE);
		}
		// Unlike the other slots, TO2 is labelled before it is made visible. Both end in the same
		// state.
		if (v_nTO >= 2) {

			if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
				lblTO2.setText(arrayTmp[1]);
			} else {
				lblTO2.setText(getString(R.string.lblTO2));
			}

			frameTO2.setVisibility(View.VISIBLE);
		} else {
			frameTO2.setVisibility(View.GONE);
		}

		/*###################################
		 * DO
		 ###################################*/

		Log.i("MuseClient", "m_strNameMapping_DO=" + m_strNameMapping_DO);

		// The DO mapping is always split, whatever v_nDO is, so it must be non-null.
		arrayTmp = m_strNameMapping_DO.split("\\|");
		// The logged length counts only up to the last non-empty field. A longer mapping than
		// v_nDO is harmless, because extra fields are never read.
		Log.i("MuseClient", "arrayTmp.length=" + arrayTmp.length);

		// DO1 is also shown when no I/O is present at all
		if (v_nDO < 1 && ((v_nDI == 0 & v_nDO == 0) == false ||
		v_nTO != 0 || v_nTI != 0)) {
			// DO1 is hidden only when there are no DO channels and at least one other group is
			// present. For example, (DI, DO, TI, TO) = (2, 0, 0, 0) hides DO1, while (0, 0, 0, 0)
			// falls through and shows DO1 with its label. A negative DO count is treated like zero
			// here.
			frameDO1.setVisibility( View.INVISIBLE);
		} else {

			// This runs for any v_nDO of 1 or more, and also for the all-zero case. So DO1 may
			// show while the DO mapping is empty, and it then takes the lblDO1 resource text.
			frameDO1.setVisibility(View.VISIBLE);

			if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
				lblDO1.setText(arrayTmp[0]);
			} else {
				lblDO1.setText(getString(R.string.lblDO1));
			}
		}

		if (v_nDO >= 2) {
			frameDO2.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
				lblDO2.setText(arrayTmp[1]);
			} else {
				lblDO2.setText(getString(R.string.lblDO2));
			}
		} else {
			// Unused DO slots are INVISIBLE, not GONE, so they keep their space in layout. Unused
			// TI and TO slots use GONE and collapse.
			frameDO2.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 3) {
			frameDO3.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 3 && arrayTmp[2] != null && !arrayTmp[2].equals("")) {
				lblDO3.setText(arrayTmp[2]);
			} else {
				lblDO3.setText(getString(R.string.lblDO3));
			}
		} else {
			frameDO3.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 4) {

			if (arrayTmp.length >= 4 && arrayTmp[3] != null && !arrayTmp[3].equals("")) {
				lblDO4.setText(arrayTmp[3]);
			} else {
				lblDO4.setText(getString(R.string.lblDO4));
			}

			frameDO4.setVisibility( View.VISIBLE);
		} else {
			frameDO4.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 5) {
			frameDO5.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 5 && arrayTmp[4] != null && !arrayTmp[4].equals("")) {
				lblDO5.setText(arrayTmp[4]);
			} else {
				lblDO5.setText(getString(R.string.lblDO5));
			}
		} else {
			frameDO5.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 6) {
			frameDO6.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 6 && arrayTmp[5] != null && !arrayTmp[5].equals("")) {
				lblDO6.setText(arrayTmp[5]);
			} else {
				lblDO6.setText(getString(R.string.lblDO6));
			}
		} else {
			frameDO6.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 7) {
			frameDO7.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 7 && arrayTmp[6] != null && !arrayTmp[6].equals("")) {
				lblDO7.setText(arrayTmp[6]);
			} else {
				lblDO7.setText(getString(R.string.lblDO7));
			}
		} else {
			frameDO7.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 8) {
			frameDO8.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 8 && arrayTmp[7] != null && !arrayTmp[7].equals("")) {
				lblDO8.setText(arrayTmp[7]);
			} else {
				lblDO8.setText(getString(R.string.lblDO8));
			}
		} else {
			frameDO8.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 9) {
			frameDO9.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 9 && arrayTmp[8] != null && !arrayTmp[8].equals("")) {
				lblDO9.setText(arrayTmp[8]);
			} else {
				lblDO9.setText(getString(R.string.lblDO9));
			}
		} else {
			frameDO9.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 10) {
			frameDO10.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 10 && arrayTmp[9] != null && !arrayTmp[9].equals("")) {
				lblDO10.setText(arrayTmp[9]);
			} else {
				lblDO10.setText(getString(R.string.lblDO10));
			}
		} else {
			frameDO10.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 11) {
			frameDO11.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 11 && arrayTmp[10] != null && !arrayTmp[10].equals("")) {
				lblDO11.setText(arrayTmp[10]);
			} else {
				lblDO11.setText(getString(R.string.lblDO11));
			}
		} else {
			frameDO11.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 12) {
			frameDO12.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 12 && arrayTmp[11] != null && !arrayTmp[11].equals("")) {
				lblDO12.setText(arrayTmp[11]);
			} else {
				lblDO12.setText(getString(R.string.lblDO12));
			}
		} else {
			frameDO12.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 13) {
			frameDO13.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 13 && arrayTmp[12] != null && !arrayTmp[12].equals("")) {
				lblDO13.setText(arrayTmp[12]);
			} else {
				lblDO13.setText(getString(R.string.lblDO13));
			}
		} else {
			frameDO13.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 14) {
			frameDO14.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 14 && arrayTmp[13] != null && !arrayTmp[13].equals("")) {
				lblDO14.setText(arrayTmp[13]);
			} else {
				lblDO14.setText(getString(R.string.lblDO14));
			}
		} else {
			frameDO14.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 15) {
			frameDO15.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 15 && arrayTmp[14] != null && !arrayTmp[14].equals("")) {
				lblDO15.setText(arrayTmp[14]);
			} else {
				lblDO15.setText(getString(R.string.lblDO15));
			}
		} else {
			frameDO15.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 16) {
			frameDO16.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 16 && arrayTmp[15] != null && !arrayTmp[15].equals("")) {
				lblDO16.setText(arrayTmp[15]);
			} else {
				lblDO16.setText(getString(R.string.lblDO16));
			}
		} else {
			frameDO16.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 17) {
			frameDO17.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 17 && arrayTmp[16] != null && !arrayTmp[16].equals("")) {
				lblDO17.setText(arrayTmp[16]);
			} else {
				lblDO17.setText(getString(R.string.lblDO17));
			}
		} else {
			frameDO17.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 18) {
			frameDO18.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 18 && arrayTmp[17] != null && !arrayTmp[17].equals("")) {
				lblDO18.setText(arrayTmp[17]);
			} else {
				lblDO18.setText(getString(R.string.lblDO18));
			}
		} else {
			frameDO18.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 19) {
			frameDO19.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 19 && arrayTmp[18] != null && !arrayTmp[18].equals("")) {
				lblDO19.setText(arrayTmp[18]);
			} else {
				lblDO19.setText(getString(R.string.lblDO19));
			}
		} else {
			frameDO19.setVisibility(View.INVISIBLE);
		}
		if (v_nDO >= 20) {
			frameDO20.setVisibility( View.VISIBLE);

			if (arrayTmp.length >= 20 && arrayTmp[19] != null && !arrayTmp[19].equals("")) {
				lblDO20.setText(arrayTmp[19]);
			} else {
				lblDO20.setText(getString(R.string.lblDO20));
			}
		} else {
			frameDO20.setVisibility(View.INVISIBLE);
		}

		// When there are no DI channels, every DI frame is removed from layout with GONE rather
		// than INVISIBLE. The DI mapping is not split in this branch, so m_strNameMapping_DI may
		// be null only when v_nDI is 0.
		if (v_nDI == 0) {
			// Since all twenty frames are GONE, the paired-row checks below still decide whether
			// rows 2 to 20 remain for the DO slots.
			frameDI1.setVisibility(View.GONE);
			frameDI2.setVisibility(View.GONE);
			frameDI3.setVisibility(View.GONE);
			frameDI4.setVisibility(View.GONE);
			frameDI5.setVisibility(View.GONE);
			frameDI6.setVisibility(View.GONE);
			frameDI7.setVisibility(View.GONE);
			frameDI8.setVisibility(View.GONE);
			frameDI9.setVisibility(View.GONE);
			frameDI10.setVisibility(View.GONE);
			frameDI11.setVisibility(View.GONE);
			frameDI12.setVisibility(View.GONE);
			frameDI13.setVisibility(View.GONE);
			frameDI14.setVisibility(View.GONE);
			frameDI15.setVisibility(View.GONE);
			frameDI16.setVisibility(View.GONE);
			frameDI17.setVisibility(View.GONE);
			frameDI18.setVisibility(View.GONE);
			frameDI19.setVisibility(View.GONE);
			frameDI20.setVisibility(View.GONE);
		} else {

			Log.i("MuseClient", "m_strNameMapping_DI=" + m_strNameMapping_DI);

			// The DI mapping is read only here, when v_nDI is not 0.
			arrayTmp = m_strNameMapping_DI.split("\\|");
			Log.i("MuseClient", "arrayTmp.length=" + arrayTmp.length);

			if (v_nDI >= 1) {
				frameDI1.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 1 && arrayTmp[0] != null && !arrayTmp[0].equals("")) {
					lblDI1.setText(arrayTmp[0]);
				} else {
					lblDI1.setText(getString(R.string.lblDI1));
				}
			} else {
				// With v_nDI not 0, this branch runs only for a negative count. In that case all
				// DI frames become INVISIBLE instead of GONE.
				frameDI1.setVisibility( View.INVISIBLE);
			}

			if (v_nDI >= 2) {
				frameDI2.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 2 && arrayTmp[1] != null && !arrayTmp[1].equals("")) {
					lblDI2.setText(arrayTmp[1]);
				} else {
					lblDI2.setText(getString(R.string.lblDI2));
				}
			} else {
				frameDI2.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 3) {
				frameDI3.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 3 && arrayTmp[2] != null && !arrayTmp[2].equals("")) {
					lblDI3.setText(arrayTmp[2]);
				} else {
					lblDI3.setText(getString(R.string.lblDI3));
				}
			} else {
				frameDI3.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 4) {
				frameDI4.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 4 && arrayTmp[3] != null && !arrayTmp[3].equals("")) {
					lblDI4.setText(arrayTmp[3]);
				} else {
					lblDI4.setText(getString(R.string.lblDI4));
				}
			} else {
				frameDI4.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 5) {
				frameDI5.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 5 && arrayTmp[4] != null && !arrayTmp[4].equals("")) {
					lblDI5.setText(arrayTmp[4]);
				} else {
					lblDI5.setText(getString(R.string.lblDI5));
				}
			} else {
				frameDI5.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 6) {
				frameDI6.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 6 && arrayTmp[5] != null && !arrayTmp[5].equals("")) {
					lblDI6.setText(arrayTmp[5]);
				} else {
					lblDI6.setText(getString(R.string.lblDI6));
				}
			} else {
				frameDI6.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 7) {
				frameDI7.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 7 && arrayTmp[6] != null && !arrayTmp[6].equals("")) {
					lblDI7.setText(arrayTmp[6]);
				} else {
					lblDI7.setText(getString(R.string.lblDI7));
				}
			} else {
				frameDI7.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 8) {
				frameDI8.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 8 && arrayTmp[7] != null && !arrayTmp[7].equals("")) {
					lblDI8.setText(arrayTmp[7]);
				} else {
					lblDI8.setText(getString(R.string.lblDI8));
				}
			} else {
				frameDI8.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 9) {
				frameDI9.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 9 && arrayTmp[8] != null && !arrayTmp[8].equals("")) {
					lblDI9.setText(arrayTmp[8]);
				} else {
					lblDI9.setText(getString(R.string.lblDI9));
				}
			} else {
				frameDI9.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 10) {
				frameDI10.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 10 && arrayTmp[9] != null && !arrayTmp[9].equals("")) {
					lblDI10.setText(arrayTmp[9]);
				} else {
					lblDI10.setText(getString(R.string.lblDI10));
				}
			} else {
				frameDI10.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 11) {
				frameDI11.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 11 && arrayTmp[10] != null && !arrayTmp[10].equals("")) {
					lblDI11.setText(arrayTmp[10]);
				} else {
					lblDI11.setText(getString(R.string.lblDI11));
				}
			} else {
				frameDI11.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 12) {
				frameDI12.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 12 && arrayTmp[11] != null && !arrayTmp[11].equals("")) {
					lblDI12.setText(arrayTmp[11]);
				} else {
					lblDI12.setText(getString(R.string.lblDI12));
				}
			} else {
				frameDI12.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 13) {
				frameDI13.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 13 && arrayTmp[12] != null && !arrayTmp[12].equals("")) {
					lblDI13.setText(arrayTmp[12]);
				} else {
					lblDI13.setText(getString(R.string.lblDI13));
				}
			} else {
				frameDI13.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 14) {
				frameDI14.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 14 && arrayTmp[13] != null && !arrayTmp[13].equals("")) {
					lblDI14.setText(arrayTmp[13]);
				} else {
					lblDI14.setText(getString(R.string.lblDI14));
				}
			} else {
				frameDI14.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 15) {
				frameDI15.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 15 && arrayTmp[14] != null && !arrayTmp[14].equals("")) {
					lblDI15.setText(arrayTmp[14]);
				} else {
					lblDI15.setText(getString(R.string.lblDI15));
				}
			} else {
				frameDI15.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 16) {
				frameDI16.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 16 && arrayTmp[15] != null && !arrayTmp[15].equals("")) {
					lblDI16.setText(arrayTmp[15]);
				} else {
					lblDI16.setText(getString(R.string.lblDI16));
				}
			} else {
				frameDI16.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 17) {
				frameDI17.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 17 && arrayTmp[16] != null && !arrayTmp[16].equals("")) {
					lblDI17.setText(arrayTmp[16]);
				} else {
					lblDI17.setText(getString(R.string.lblDI17));
				}
			} else {
				frameDI17.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 18) {
				frameDI18.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 18 && arrayTmp[17] != null && !arrayTmp[17].equals("")) {
					lblDI18.setText(arrayTmp[17]);
				} else {
					lblDI18.setText(getString(R.string.lblDI18));
				}
			} else {
				frameDI18.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 19) {
				frameDI19.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 19 && arrayTmp[18] != null && !arrayTmp[18].equals("")) {
					lblDI19.setText(arrayTmp[18]);
				} else {
					lblDI19.setText(getString(R.string.lblDI19));
				}
			} else {
				frameDI19.setVisibility( View.INVISIBLE);
			}
			if (v_nDI >= 20) {
				frameDI20.setVisibility( View.VISIBLE);

				if (arrayTmp.length >= 20 && arrayTmp[19] != null && !arrayTmp[19].equals("")) {
					lblDI20.setText(arrayTmp[19]);
				} else {
					lblDI20.setText(getString(R.string.lblDI20));
				}
			} else {
				frameDI20.setVisibility( View.INVISIBLE);
			}
		}

		// Row n of the paired DI/DO frames stays in layout when either count reaches n. For
		// example, DI = 3 and DO = 5 keeps rows 2 to 5 and removes rows 6 to 20. Row 1 has no
		// paired frame, and the order of these checks does not matter because each row is set
		// independently.
		if (v_nDI >= 20 || v_nDO >= 20) {
			frameDIDO20.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO20.setVisibility( View.GONE);
		}
		if (v_nDI >= 19 || v_nDO >= 19) {
			frameDIDO19.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO19.setVisibility( View.GONE);
		}
		if (v_nDI >= 18 || v_nDO >= 18) {
			frameDIDO18.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO18.setVisibility( View.GONE);
		}
		if (v_nDI >= 17 || v_nDO >= 17) {
			frameDIDO17.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO17.setVisibility( View.GONE);
		}
		if (v_nDI >= 16 || v_nDO >= 16) {
			frameDIDO16.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO16.setVisibility( View.GONE);
		}
		if (v_nDI >= 15 || v_nDO >= 15) {
			frameDIDO15.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO15.setVisibility( View.GONE);
		}
		if (v_nDI >= 14 || v_nDO >= 14) {
			frameDIDO14.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO14.setVisibility( View.GONE);
		}
		if (v_nDI >= 13 || v_nDO >= 13) {
			frameDIDO13.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO13.setVisibility( View.GONE);
		}
		if (v_nDI >= 12 || v_nDO >= 12) {
			frameDIDO12.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO12.setVisibility( View.GONE);
		}
		if (v_nDI >= 11 || v_nDO >= 11) {
			frameDIDO11.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO11.setVisibility( View.GONE);
		}
		if (v_nDI >= 10 || v_nDO >= 10) {
			frameDIDO10.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO10.setVisibility( View.GONE);
		}
		if (v_nDI >= 9 || v_nDO >= 9) {
			frameDIDO9.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO9.setVisibility( View.GONE);
		}
		if (v_nDI >= 8 || v_nDO >= 8) {
			frameDIDO8.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO8.setVisibility( View.GONE);
		}
		if (v_nDI >= 7 || v_nDO >= 7) {
			frameDIDO7.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO7.setVisibility( View.GONE);
		}
		if (v_nDI >= 6 || v_nDO >= 6) {
			frameDIDO6.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO6.setVisibility( View.GONE);
		}
		if (v_nDI >= 5 || v_nDO >= 5) {
			frameDIDO5.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO5.setVisibility( View.GONE);
		}
		if (v_nDI >= 4 || v_nDO >= 4) {
			frameDIDO4.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO4.setVisibility( View.GONE);
		}
		if (v_nDI >= 3 || v_nDO >= 3) {
			frameDIDO3.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO3.setVisibility( View.GONE);
		}
		if (v_nDI >= 2 || v_nDO >= 2) {
			frameDIDO2.setVisibility( View.VISIBLE);
		}
		else {
			frameDIDO2.setVisibility( View.GONE);
		}
	}
}
