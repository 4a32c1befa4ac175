package appcompat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's AppCompatActivity base.
 */
public class AppCompatBaseActivity extends AppCompatActivity
{
}
