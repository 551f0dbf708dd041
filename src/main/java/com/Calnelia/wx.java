/*
 * Static helpers shared by the app. They keep settings and account fields in the default shared
 * preferences, fetch and upload over HTTP, and cache pages and images under external storage. They
 * also convert text between simplified and traditional Chinese and between two emoji encodings,
 * and provide small dialog and date helpers. Most file helpers first resolve a relative name
 * against the external storage root when it is mounted, so a cache file written once lets later
 * reads skip the network. Account data is one pipe-separated "User" setting: the getters read its
 * fields by position and setUserInfo rewrites them. Network and file methods catch their own
 * exceptions and fall back to an empty string, zero, null or no action.
 */
package com.Calnelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers use the class without an instance. The only shared state is
 * the two Properties tables and the preferences read through getSetting.
 */
public class wx {
	static int maxqueue=50;
	static int maxdownload=30;
	// traditional characters; same index in _gb holds the simplified form
	static String _big5="\u9766\u984e\u769a\u85f9\u7919\u611b\u8956\u5967\u58e9\u7f77\u64fa\u6557\u9812\u8fa6\u7d46\u5e6b\u7d81\u938a\u8b17\u525d\u98fd\u5bf6\u5831\u9b91\u8f29\u8c9d\u92c7\u72fd\u5099\u618a\u7e43\u7b46\u7562\u6583\u5e63\u9589\u908a\u7de8\u8cb6\u8b8a\u8faf\u8fae\u6a19\u9c49\u5225\u7015\u6ff1\u8cd3\u64ef\u9905\u4e26\u64a5\u7f3d\u9251\u99c1\u535c\u88dc\u8ca1\u53c3\u8836\u6b98\u615a\u6158\u71e6\u84bc\u8259\u5009\u6ec4\u5ec1\u5074\u518a\u6e2c\u5c64\u8a6b\u6519\u647b\u87ec\u995e\u8b92\u7e8f\u93df\u7522\u95e1\u986b\u5834\u5617\u9577\u511f\u8178\u5ee0\u66a2\u9214\u8eca\u5fb9\u5875\u9673\u896f\u6490\u7a31\u61f2\u8aa0\u9a01\u7661\u9072\u99b3\u6065\u9f52\u71be\u6c96\u87f2\u5bf5\u7587\u8e8a\u7c4c\u7da2\u4e11\u6ae5\u5eda\u92e4\u96db\u790e\u5132\u89f8\u8655\u50b3\u7621\u95d6\u5275\u9318\u7d14\u7dbd\u8fad\u8a5e\u8cdc\u8070\u8525\u56ea\u5f9e\u53e2\u6e4a\u8ea5\u7ac4\u932f\u9054\u5e36\u8cb8\u64d4\u55ae\u9132\u64a3\u81bd\u619a\u8a95\u5f48\u7576\u64cb\u9ee8\u8569\u6a94\u6417\u5cf6\u79b1\u5c0e\u76dc\u71c8\u9127\u6575\u6ecc\u905e\u7de0\u985b\u9ede\u588a\u96fb\u6fb1\u91e3\u8abf\u8adc\u758a\u91d8\u9802\u9320\u8a02\u4e1f\u6771\u52d5\u68df\u51cd\u6597\u72a2\u7368\u8b80\u8ced\u934d\u935b\u65b7\u7dde\u514c\u968a\u5c0d\u5678\u9813\u920d\u596a\u58ae\u9d5d\u984d\u8a1b\u60e1\u9913\u5152\u723e\u990c\u8cb3\u767c\u7f70\u95a5\u743a\u792c\u91e9\u7169\u8303\u8ca9\u98ef\u8a2a\u7d21\u98db\u8ab9\u5ee2\u8cbb\u7d1b\u58b3\u596e\u61a4\u7cde\u8c50\u6953\u92d2\u98a8\u760b\u99ae\u7e2b\u8af7\u9cf3\u819a\u8f3b\u64ab\u8f14\u8ce6\u8907\u8ca0\u8a03\u5a66\u7e1b\u8a72\u9223\u84cb\u5e72\u8d95\u7a08\u8d1b\u5ca1\u525b\u92fc\u7db1\u5d17\u93ac\u64f1\u9d3f\u95a3\u927b\u500b\u7d66\u9f94\u5bae\u978f\u8ca2\u9264\u6e9d\u69cb\u8cfc\u5920\u8831\u9867\u526e\u639b\u95dc\u89c0\u9928\u6163\u8cab\u5ee3\u898f\u77fd\u6b78\u9f9c\u95a8\u8ecc\u8a6d\u6ac3\u8cb4\u528a\u8f25\u6efe\u934b\u570b\u904e\u99ed\u97d3\u6f22\u865f\u95a1\u9db4\u8cc0\u6a6b\u8f5f\u9d3b\u7d05\u5f8c\u58fa\u8b77\u6eec\u6236\u5629\u83ef\u756b\u5283\u8a71\u61f7\u58de\u6b61\u74b0\u9084\u7de9\u63db\u559a\u7613\u7165\u6e19\u9ec3\u8b0a\u63ee\u8f1d\u6bc0\u8cc4\u7a62\u6703\u71f4\u5f59\u8af1\u8aa8\u7e6a\u8477\u6e3e\u4f19\u7372\u8ca8\u798d\u64ca\u6a5f\u7a4d\u9951\u8de1\u8b4f\u96de\u7e3e\u7ddd\u6975\u8f2f\u7d1a\u64e0\u5e7e\u858a\u5291\u6fdf\u8a08\u8a18\u969b\u7e7c\u7d00\u593e\u83a2\u9830\u8cc8\u9240\u50f9\u99d5\u6bb2\u76e3\u5805\u7b8b\u9593\u8271\u7dd8\u7e6d\u6aa2\u583f\u9e7c\u63c0\u64bf\u7c21\u5109\u6e1b\u85a6\u6abb\u9452\u8e10\u8ce4\u898b\u9375\u8266\u528d\u991e\u6f38\u6ffa\u6f97\u5c07\u6f3f\u8523\u69f3\u734e\u8b1b\u91ac\u81a0\u6f86\u9a55\u5b0c\u652a\u9278\u77ef\u50e5\u8173\u9903\u7e73\u7d5e\u8f4e\u8f03\u968e\u7bc0\u5091\u6f54\u7d50\u8aa1\u5c46\u7dca\u9326\u50c5\u8b39\u9032\u6649\u71fc\u76e1\u52c1\u834a\u8396\u9be8\u9a5a\u7d93\u9838\u975c\u93e1\u5f91\u75d9\u7af6\u6de8\u7cfe\u5ec4\u820a\u99d2\u8209\u64da\u92f8\u61fc\u5287\u9d51\u7d79\u89ba\u6c7a\u8a23\u7d55\u921e\u8ecd\u99ff\u958b\u51f1\u9846\u6bbc\u8ab2\u58be\u61c7\u6473\u5eab\u8932\u8a87\u584a\u5108\u5bec\u7926\u66e0\u6cc1\u8667\u5dcb\u7aba\u994b\u6f70\u64f4\u95ca\u881f\u81d8\u840a\u4f86\u8cf4\u85cd\u6b04\u6514\u7c43\u95cc\u862d\u703e\u8b95\u652c\u89bd\u61f6\u7e9c\u721b\u6feb\u6488\u52de\u6f87\u6a02\u9433\u58d8\u985e\u6dda\u7c6c\u96e2\u91cc\u9bc9\u79ae\u9e97\u53b2\u52f5\u792b\u66c6\u701d\u96b8\u5006\u806f\u84ee\u9023\u942e\u6190\u6f23\u7c3e\u6582\u81c9\u93c8\u6200\u7149\u7df4\u7ce7\u6dbc\u5169\u8f1b\u8ad2\u7642\u907c\u9410\u7375\u81e8\u9130\u9c57\u51dc\u8cc3\u9f61\u9234\u51cc\u9748\u5dba\u9818\u993e\u5289\u9f8d\u807e\u56a8\u7c60\u58df\u650f\u96b4\u6a13\u5a41\u645f\u7c0d\u8606\u76e7\u9871\u5eec\u7210\u64c4\u9e75\u865c\u9b6f\u8cc2\u797f\u9304\u9678\u9a62\u5442\u92c1\u4fb6\u5c62\u7e37\u616e\u6ffe\u7da0\u5dd2\u6523\u5b7f\u7064\u4e82\u6384\u8f2a\u502b\u4f96\u6dea\u7db8\u8ad6\u863f\u7f85\u908f\u947c\u7c6e\u9a3e\u99f1\u7d61\u5abd\u746a\u78bc\u879e\u99ac\u7f75\u55ce\u8cb7\u9ea5\u8ce3\u9081\u8108\u779e\u9945\u883b\u6eff\u8b3e\u8c93\u9328\u925a\u8cbf\u9ebc\u6c92\u9382\u9580\u60b6\u5011\u9333\u5922\u8b0e\u5f4c\u8993\u51aa\u7dbf\u7dec\u5edf\u6ec5\u61ab\u95a9\u9cf4\u9298\u8b2c\u8b00\u755d\u9209\u7d0d\u96e3\u6493\u8166\u60f1\u9b27\u9912\u5167\u64ec\u81a9\u6506\u649a\u91c0\u9ce5\u8076\u9f67\u9477\u93b3\u6ab8\u7370\u752f\u64f0\u6fd8\u9215\u7d10\u81bf\u6fc3\u8fb2\u7627\u8afe\u6b50\u9dd7\u6bc6\u5614\u6f1a\u76e4\u9f90\u62cb\u8ce0\u5674\u9d6c\u9a19\u98c4\u983b\u8ca7\u860b\u6191\u8a55\u6f51\u9817\u64b2\u92ea\u6a38\u8b5c\u68f2\u6dd2\u81cd\u9f4a\u9a0e\u8c48\u555f\u6c23\u68c4\u8a16\u727d\u6261\u925b\u9077\u7c3d\u8b19\u9322\u9257\u6f5b\u6dfa\u8b74\u5879\u69cd\u55c6\u7246\u8594\u5f37\u6436\u936c\u6a4b\u55ac\u50d1\u7ff9\u7ac5\u7aca\u6b3d\u89aa\u5be2\u8f15\u6c2b\u50be\u9803\u8acb\u6176\u74ca\u7aae\u8da8\u5340\u8ec0\u9a45\u9f72\u9874\u6b0a\u52f8\u537b\u9d72\u78ba\u8b93\u9952\u64fe\u7e5e\u71b1\u97cc\u8a8d\u7d09\u69ae\u7d68\u8edf\u92b3\u958f\u6f64\u7051\u85a9\u9c13\u8cfd\u4e09\u5098\u55aa\u9a37\u6383\u6f80\u6bba\u7d17\u7be9\u66ec\u522a\u9583\u965d\u8d0d\u7e55\u50b7\u8cde\u71d2\u7d39\u8cd2\u651d\u61fe\u8a2d\u7d33\u5be9\u5b38\u814e\u6ef2\u8072\u7e69\u52dd\u8056\u5e2b\u7345\u6fd5\u8a69\u5c38\u6642\u8755\u5be6\u8b58\u99db\u52e2\u9069\u91cb\u98fe\u8996\u8a66\u58fd\u7378\u6a1e\u8f38\u66f8\u8d16\u5c6c\u8853\u6a39\u8c4e\u6578\u5e25\u96d9\u8ab0\u7a05\u9806\u8aaa\u78a9\u720d\u7d72\u98fc\u8073\u616b\u980c\u8a1f\u8aa6\u64fb\u8607\u8a34\u8085\u96d6\u96a8\u7d8f\u6b72\u5b6b\u640d\u7b4d\u7e2e\u7463\u9396\u64bb\u614b\u6524\u8caa\u7671\u7058\u58c7\u8b5a\u8ac7\u6b4e\u6e6f\u71d9\u6fe4\u7d5b\u8a0e\u9a30\u8b04\u92bb\u984c\u9ad4\u5c5c\u689d\u8cbc\u9435\u5ef3\u807d\u70f4\u9285\u7d71\u982d\u79bf\u5716\u5857\u5718\u9839\u86fb\u812b\u9d15\u99b1\u99dd\u6a62\u7aaa\u896a\u5f4e\u7063\u9811\u842c\u7db2\u97cb\u9055\u570d\u70ba\u6ff0\u7dad\u8466\u5049\u507d\u7def\u8b02\u885b\u6eab\u805e\u7d0b\u7a69\u554f\u7515\u64be\u8778\u6e26\u7aa9\u81e5\u55da\u93a2\u70cf\u6c59\u8aa3\u7121\u856a\u5433\u5862\u9727\u52d9\u8aa4\u932b\u72a7\u8972\u7fd2\u9291\u6232\u7d30\u8766\u8f44\u5cfd\u4fe0\u72f9\u5ec8\u5687\u9bae\u7e96\u54b8\u8ce2\u929c\u9591\u986f\u96aa\u73fe\u737b\u7e23\u9921\u7fa8\u61b2\u7dda\u5ec2\u9472\u9109\u8a73\u97ff\u9805\u856d\u56c2\u92b7\u66c9\u562f\u880d\u5354\u633e\u651c\u8105\u8ae7\u5beb\u7009\u8b1d\u92c5\u91c1\u8208\u6d36\u93fd\u7e61\u865b\u5653\u9808\u8a31\u6558\u7dd2\u7e8c\u8ed2\u61f8\u9078\u766c\u7d62\u5b78\u52f3\u8a62\u5c0b\u99b4\u8a13\u8a0a\u905c\u58d3\u9d09\u9d28\u555e\u4e9e\u8a1d\u95b9\u7159\u9e7d\u56b4\u984f\u95bb\u8c54\u53ad\u786f\u5f65\u8afa\u9a57\u9d26\u694a\u63da\u760d\u967d\u7662\u990a\u6a23\u7464\u6416\u582f\u9059\u7aaf\u8b20\u85e5\u723a\u9801\u696d\u8449\u91ab\u92a5\u9824\u907a\u5100\u87fb\u85dd\u5104\u61b6\u7fa9\u8a63\u8b70\u8abc\u8b6f\u7570\u7e79\u852d\u9670\u9280\u98f2\u96b1\u6afb\u5b30\u9df9\u61c9\u7e93\u7469\u87a2\u71df\u7192\u8805\u8d0f\u7a4e\u55b2\u64c1\u50ad\u7670\u8e34\u8a60\u6e67\u512a\u6182\u90f5\u923e\u7336\u8a98\u8f3f\u9b5a\u6f01\u5a1b\u8207\u5dbc\u8a9e\u7c72\u79a6\u7344\u8b7d\u9810\u99ad\u9d1b\u6df5\u8f45\u5712\u54e1\u5713\u7de3\u9060\u9858\u7d04\u8e8d\u9470\u5cb3\u7cb5\u6085\u95b1\u4e91\u9116\u52fb\u9695\u904b\u860a\u919e\u6688\u97fb\u96dc\u707d\u8f09\u6522\u66ab\u8d0a\u8d13\u9ad2\u947f\u68d7\u8cac\u64c7\u5247\u6fa4\u8cca\u8d08\u7d2e\u5284\u8ecb\u9358\u9598\u67f5\u8a50\u9f4b\u50b5\u6c08\u76de\u65ac\u8f3e\u5d84\u68e7\u6230\u7dbb\u5f35\u6f32\u5e33\u8cec\u8139\u8d99\u87c4\u8f4d\u937a\u9019\u8c9e\u91dd\u5075\u8a3a\u93ae\u9663\u6399\u775c\u7319\u722d\u5e40\u912d\u8b49\u7e54\u8077\u57f7\u7d19\u646f\u64f2\u5e5f\u8cea\u6eef\u937e\u7d42\u7a2e\u816b\u773e\u8b05\u8ef8\u76ba\u665d\u9a5f\u8c6c\u8af8\u8a85\u71ed\u77da\u56d1\u8caf\u9444\u7bc9\u99d0\u5c08\u78da\u8f49\u8cfa\u6a01\u838a\u88dd\u599d\u58ef\u72c0\u9310\u8d05\u589c\u7db4\u8ac4\u8457\u6fc1\u8332\u8cc7\u6f2c\u8e64\u7d9c\u7e3d\u7e31\u9112\u8a5b\u7d44\u947d\u70ba\u9ebc\u984f";
	/**
	 * Both strings must keep the same length and order, because j2f and f2j swap characters by
	 * matching index. A character listed twice always maps by its first position, since indexOf
	 * returns the earliest match.
	 */
	static String _gb="\u817c\u816d\u7691\u853c\u788d\u7231\u8884\u5965\u575d\u7f62\u6446\u8d25\u9881\u529e\u7eca\u5e2e\u7ed1\u9551\u8c24\u5265\u9971\u5b9d\u62a5\u9c8d\u8f88\u8d1d\u94a1\u72c8\u5907\u60eb\u7ef7\u7b14\u6bd5\u6bd9\u5e01\u95ed\u8fb9\u7f16\u8d2c\u53d8\u8fa9\u8fab\u6807\u9cd6\u522b\u6fd2\u6ee8\u5bbe\u6448\u997c\u5e76\u62e8\u94b5\u94c2\u9a73\u535c\u8865\u8d22\u53c2\u8695\u6b8b\u60ed\u60e8\u707f\u82cd\u8231\u4ed3\u6ca7\u5395\u4fa7\u518c\u6d4b\u5c42\u8be7\u6400\u63ba\u8749\u998b\u8c17\u7f20\u94f2\u4ea7\u9610\u98a4\u573a\u5c1d\u957f\u507f\u80a0\u5382\u7545\u949e\u8f66\u5f7b\u5c18\u9648\u886c\u6491\u79f0\u60e9\u8bda\u9a8b\u75f4\u8fdf\u9a70\u803b\u9f7f\u70bd\u51b2\u866b\u5ba0\u7574\u8e0c\u7b79\u7ef8\u4e11\u6a71\u53a8\u9504\u96cf\u7840\u50a8\u89e6\u5904\u4f20\u75ae\u95ef\u521b\u9524\u7eaf\u7ef0\u8f9e\u8bcd\u8d50\u806a\u8471\u56f1\u4ece\u4e1b\u51d1\u8e7f\u7a9c\u9519\u8fbe\u5e26\u8d37\u62c5\u5355\u90f8\u63b8\u80c6\u60ee\u8bde\u5f39\u5f53\u6321\u515a\u8361\u6863\u6363\u5c9b\u7977\u5bfc\u76d7\u706f\u9093\u654c\u6da4\u9012\u7f14\u98a0\u70b9\u57ab\u7535\u6dc0\u9493\u8c03\u8c0d\u53e0\u9489\u9876\u952d\u8ba2\u4e22\u4e1c\u52a8\u680b\u51bb\u6597\u728a\u72ec\u8bfb\u8d4c\u9540\u953b\u65ad\u7f0e\u5151\u961f\u5bf9\u5428\u987f\u949d\u593a\u5815\u9e45\u989d\u8bb9\u6076\u997f\u513f\u5c14\u9975\u8d30\u53d1\u7f5a\u9600\u73d0\u77fe\u9492\u70e6\u8303\u8d29\u996d\u8bbf\u7eba\u98de\u8bfd\u5e9f\u8d39\u7eb7\u575f\u594b\u6124\u7caa\u4e30\u67ab\u950b\u98ce\u75af\u51af\u7f1d\u8bbd\u51e4\u80a4\u8f90\u629a\u8f85\u8d4b\u590d\u8d1f\u8ba3\u5987\u7f1a\u8be5\u9499\u76d6\u5e72\u8d76\u79c6\u8d63\u5188\u521a\u94a2\u7eb2\u5c97\u9550\u6401\u9e3d\u9601\u94ec\u4e2a\u7ed9\u9f9a\u5bab\u5de9\u8d21\u94a9\u6c9f\u6784\u8d2d\u591f\u86ca\u987e\u5250\u6302\u5173\u89c2\u9986\u60ef\u8d2f\u5e7f\u89c4\u7845\u5f52\u9f9f\u95fa\u8f68\u8be1\u67dc\u8d35\u523d\u8f8a\u6eda\u9505\u56fd\u8fc7\u9a87\u97e9\u6c49\u53f7\u9602\u9e64\u8d3a\u6a2a\u8f70\u9e3f\u7ea2\u540e\u58f6\u62a4\u6caa\u6237\u54d7\u534e\u753b\u5212\u8bdd\u6000\u574f\u6b22\u73af\u8fd8\u7f13\u6362\u5524\u75ea\u7115\u6da3\u9ec4\u8c0e\u6325\u8f89\u6bc1\u8d3f\u79fd\u4f1a\u70e9\u6c47\u8bb3\u8bf2\u7ed8\u8364\u6d51\u4f19\u83b7\u8d27\u7978\u51fb\u673a\u79ef\u9965\u8ff9\u8ba5\u9e21\u7ee9\u7f09\u6781\u8f91\u7ea7\u6324\u51e0\u84df\u5242\u6d4e\u8ba1\u8bb0\u9645\u7ee7\u7eaa\u5939\u835a\u988a\u8d3e\u94be\u4ef7\u9a7e\u6b7c\u76d1\u575a\u7b3a\u95f4\u8270\u7f04\u8327\u68c0\u78b1\u7877\u62e3\u6361\u7b80\u4fed\u51cf\u8350\u69db\u9274\u8df5\u8d31\u89c1\u952e\u8230\u5251\u996f\u6e10\u6e85\u6da7\u5c06\u6d46\u848b\u6868\u5956\u8bb2\u9171\u80f6\u6d47\u9a84\u5a07\u6405\u94f0\u77eb\u4fa5\u811a\u997a\u7f34\u7ede\u8f7f\u8f83\u9636\u8282\u6770\u6d01\u7ed3\u8beb\u5c4a\u7d27\u9526\u4ec5\u8c28\u8fdb\u664b\u70ec\u5c3d\u52b2\u8346\u830e\u9cb8\u60ca\u7ecf\u9888\u9759\u955c\u5f84\u75c9\u7ade\u51c0\u7ea0\u53a9\u65e7\u9a79\u4e3e\u636e\u952f\u60e7\u5267\u9e43\u7ee2\u89c9\u51b3\u8bc0\u7edd\u94a7\u519b\u9a8f\u5f00\u51ef\u9897\u58f3\u8bfe\u57a6\u6073\u62a0\u5e93\u88e4\u5938\u5757\u4fa9\u5bbd\u77ff\u65f7\u51b5\u4e8f\u5cbf\u7aa5\u9988\u6e83\u6269\u9614\u8721\u814a\u83b1\u6765\u8d56\u84dd\u680f\u62e6\u7bee\u9611\u5170\u6f9c\u8c30\u63fd\u89c8\u61d2\u7f06\u70c2\u6ee5\u635e\u52b3\u6d9d\u4e50\u956d\u5792\u7c7b\u6cea\u7bf1\u79bb\u91cc\u9ca4\u793c\u4e3d\u5389\u52b1\u783e\u5386\u6ca5\u96b6\u4fe9\u8054\u83b2\u8fde\u9570\u601c\u6d9f\u5e18\u655b\u8138\u94fe\u604b\u70bc\u7ec3\u7cae\u51c9\u4e24\u8f86\u8c05\u7597\u8fbd\u9563\u730e\u4e34\u90bb\u9cde\u51db\u8d41\u9f84\u94c3\u51cc\u7075\u5cad\u9886\u998f\u5218\u9f99\u804b\u5499\u7b3c\u5784\u62e2\u9647\u697c\u5a04\u6402\u7bd3\u82a6\u5362\u9885\u5e90\u7089\u63b3\u5364\u864f\u9c81\u8d42\u7984\u5f55\u9646\u9a74\u5415\u94dd\u4fa3\u5c61\u7f15\u8651\u6ee4\u7eff\u5ce6\u631b\u5b6a\u6ee6\u4e71\u62a1\u8f6e\u4f26\u4ed1\u6ca6\u7eb6\u8bba\u841d\u7f57\u903b\u9523\u7ba9\u9aa1\u9a86\u7edc\u5988\u739b\u7801\u8682\u9a6c\u9a82\u5417\u4e70\u9ea6\u5356\u8fc8\u8109\u7792\u9992\u86ee\u6ee1\u8c29\u732b\u951a\u94c6\u8d38\u4e48\u6ca1\u9541\u95e8\u95f7\u4eec\u9530\u68a6\u8c1c\u5f25\u89c5\u5e42\u7ef5\u7f05\u5e99\u706d\u60af\u95fd\u9e23\u94ed\u8c2c\u8c0b\u4ea9\u94a0\u7eb3\u96be\u6320\u8111\u607c\u95f9\u9981\u5185\u62df\u817b\u64b5\u637b\u917f\u9e1f\u8042\u556e\u954a\u954d\u67e0\u72de\u5b81\u62e7\u6cde\u94ae\u7ebd\u8113\u6d53\u519c\u759f\u8bfa\u6b27\u9e25\u6bb4\u5455\u6ca4\u76d8\u5e9e\u629b\u8d54\u55b7\u9e4f\u9a97\u98d8\u9891\u8d2b\u82f9\u51ed\u8bc4\u6cfc\u9887\u6251\u94fa\u6734\u8c31\u6816\u51c4\u8110\u9f50\u9a91\u5c82\u542f\u6c14\u5f03\u8bab\u7275\u6266\u94c5\u8fc1\u7b7e\u8c26\u94b1\u94b3\u6f5c\u6d45\u8c34\u5811\u67aa\u545b\u5899\u8537\u5f3a\u62a2\u9539\u6865\u4e54\u4fa8\u7fd8\u7a8d\u7a83\u94a6\u4eb2\u5bdd\u8f7b\u6c22\u503e\u9877\u8bf7\u5e86\u743c\u7a77\u8d8b\u533a\u8eaf\u9a71\u9f8b\u98a7\u6743\u529d\u5374\u9e4a\u786e\u8ba9\u9976\u6270\u7ed5\u70ed\u97e7\u8ba4\u7eab\u8363\u7ed2\u8f6f\u9510\u95f0\u6da6\u6d12\u8428\u9cc3\u8d5b\u4e09\u4f1e\u4e27\u9a9a\u626b\u6da9\u6740\u7eb1\u7b5b\u6652\u5220\u95ea\u9655\u8d61\u7f2e\u4f24\u8d4f\u70e7\u7ecd\u8d4a\u6444\u6151\u8bbe\u7ec5\u5ba1\u5a76\u80be\u6e17\u58f0\u7ef3\u80dc\u5723\u5e08\u72ee\u6e7f\u8bd7\u5c38\u65f6\u8680\u5b9e\u8bc6\u9a76\u52bf\u9002\u91ca\u9970\u89c6\u8bd5\u5bff\u517d\u67a2\u8f93\u4e66\u8d4e\u5c5e\u672f\u6811\u7ad6\u6570\u5e05\u53cc\u8c01\u7a0e\u987a\u8bf4\u7855\u70c1\u4e1d\u9972\u8038\u6002\u9882\u8bbc\u8bf5\u64de\u82cf\u8bc9\u8083\u867d\u968f\u7ee5\u5c81\u5b59\u635f\u7b0b\u7f29\u7410\u9501\u631e\u6001\u644a\u8d2a\u762b\u6ee9\u575b\u8c2d\u8c08\u53f9\u6c64\u70eb\u6d9b\u7ee6\u8ba8\u817e\u8a8a\u9511\u9898\u4f53\u5c49\u6761\u8d34\u94c1\u5385\u542c\u70c3\u94dc\u7edf\u5934\u79c3\u56fe\u6d82\u56e2\u9893\u8715\u8131\u9e35\u9a6e\u9a7c\u692d\u6d3c\u889c\u5f2f\u6e7e\u987d\u4e07\u7f51\u97e6\u8fdd\u56f4\u4e3a\u6f4d\u7ef4\u82c7\u4f1f\u4f2a\u7eac\u8c13\u536b\u6e29\u95fb\u7eb9\u7a33\u95ee\u74ee\u631d\u8717\u6da1\u7a9d\u5367\u545c\u94a8\u4e4c\u6c61\u8bec\u65e0\u829c\u5434\u575e\u96fe\u52a1\u8bef\u9521\u727a\u88ad\u4e60\u94e3\u620f\u7ec6\u867e\u8f96\u5ce1\u4fa0\u72ed\u53a6\u5413\u9c9c\u7ea4\u54b8\u8d24\u8854\u95f2\u663e\u9669\u73b0\u732e\u53bf\u9985\u7fa1\u5baa\u7ebf\u53a2\u9576\u4e61\u8be6\u54cd\u9879\u8427\u56a3\u9500\u6653\u5578\u874e\u534f\u631f\u643a\u80c1\u8c10\u5199\u6cfb\u8c22\u950c\u8845\u5174\u6c79\u9508\u7ee3\u865a\u5618\u987b\u8bb8\u53d9\u7eea\u7eed\u8f69\u60ac\u9009\u7663\u7eda\u5b66\u52cb\u8be2\u5bfb\u9a6f\u8bad\u8baf\u900a\u538b\u9e26\u9e2d\u54d1\u4e9a\u8bb6\u9609\u70df\u76d0\u4e25\u989c\u960e\u8273\u538c\u781a\u5f66\u8c1a\u9a8c\u9e2f\u6768\u626c\u75a1\u9633\u75d2\u517b\u6837\u7476\u6447\u5c27\u9065\u7a91\u8c23\u836f\u7237\u9875\u4e1a\u53f6\u533b\u94f1\u9890\u9057\u4eea\u8681\u827a\u4ebf\u5fc6\u4e49\u8be3\u8bae\u8c0a\u8bd1\u5f02\u7ece\u836b\u9634\u94f6\u996e\u9690\u6a31\u5a74\u9e70\u5e94\u7f28\u83b9\u8424\u8425\u8367\u8747\u8d62\u9896\u54df\u62e5\u4f63\u75c8\u8e0a\u548f\u6d8c\u4f18\u5fe7\u90ae\u94c0\u72b9\u8bf1\u8206\u9c7c\u6e14\u5a31\u4e0e\u5c7f\u8bed\u5401\u5fa1\u72f1\u8a89\u9884\u9a6d\u9e33\u6e0a\u8f95\u56ed\u5458\u5706\u7f18\u8fdc\u613f\u7ea6\u8dc3\u94a5\u5cb3\u7ca4\u60a6\u9605\u4e91\u90e7\u5300\u9668\u8fd0\u8574\u915d\u6655\u97f5\u6742\u707e\u8f7d\u6512\u6682\u8d5e\u8d43\u810f\u51ff\u67a3\u8d23\u62e9\u5219\u6cfd\u8d3c\u8d60\u624e\u672d\u8f67\u94e1\u95f8\u6805\u8bc8\u658b\u503a\u6be1\u76cf\u65a9\u8f97\u5d2d\u6808\u6218\u7efd\u5f20\u6da8\u5e10\u8d26\u80c0\u8d75\u86f0\u8f99\u9517\u8fd9\u8d1e\u9488\u4fa6\u8bca\u9547\u9635\u6323\u7741\u72f0\u4e89\u5e27\u90d1\u8bc1\u7ec7\u804c\u6267\u7eb8\u631a\u63b7\u5e1c\u8d28\u6ede\u949f\u7ec8\u79cd\u80bf\u4f17\u8bcc\u8f74\u76b1\u663c\u9aa4\u732a\u8bf8\u8bdb\u70db\u77a9\u5631\u8d2e\u94f8\u7b51\u9a7b\u4e13\u7816\u8f6c\u8d5a\u6869\u5e84\u88c5\u5986\u58ee\u72b6\u9525\u8d58\u5760\u7f00\u8c06\u7740\u6d4a\u5179\u8d44\u6e0d\u8e2a\u7efc\u603b\u7eb5\u90b9\u8bc5\u7ec4\u94bb\u7232\u9ebd\u9854";
	/**
	 * Lookup table for unicode5To6. Keys are a backslash-u followed by the uppercase hex of the
	 * old code point. A value holds one or two code points, each written with a backslash-u or 0x
	 * prefix.
	 */
	private static Properties prop;
	/**
	 * Lookup table for unicode6To5. Keys are 0x followed by the uppercase hex of the newer code
	 * point. Each value is a single backslash-u code point.
	 */
	private static Properties propValue;
	// private-use range of the older emoji encoding and the range of the newer one
	private static final int MIN_UNICODEFIVE = Integer.parseInt("E001", 16);  
	private static final int MAX_UNICODEFIVE = Integer.parseInt("E536", 16);
	/**
	 * These code points lie above 0xFFFF, so they arrive in Java strings as surrogate pairs. That
	 * is why both converters combine a pair into one code point before comparing it with these
	 * bounds.
	 */
	private static final int MIN_UNICODESIX = Integer.parseInt("1F004", 16);  
	private static final int MAX_UNICODESIX = Integer.parseInt("1F6C0", 16);
	
	static String baseUrl="http://app.pictures.example:88";
	static String comicsHost="pictures.example:99";
	static String mangasHost="panels.example";
	static String comicDataUrl="http://drawings.example/app/data.html";
	static String mangaDataUrl="http://panels.example/app/data.html";
	
    /**
     * Decodes the response as Big5. Pages in another charset must go through the two-argument
     * overload.
     */
    public static String geturl(String url){
    	return geturl(url, "Big5");
    }
	public static String getPackageName(Context context){
		return context.getPackageName();
	}
	/**
	 * True when the package name contains "manga" in any letter case. A name containing "Manga" or
	 * "MANGA" also counts.
	 */
	public static Boolean isMangaApp(Context context){
		Boolean result=false;
		if(context.getPackageName().toLowerCase().indexOf("manga")>=0) result=true;
		return result;
	}
	/**
	 * Returns the user-visible release string from Build.VERSION.RELEASE, not the numeric API
	 * level.
	 */
	public static String getAndroidSDKVersion()
	{
	    String version = Build.VERSION.RELEASE;
	    return version;
	}
	/**
	 * Falls back to "1.0" when the package manager cannot find this package, because the exception
	 * is caught and ignored.
	 */
	public static String getVersion(Context context){
		String version="1.0";
        PackageManager manager = context.getPackageManager();
        PackageInfo info=null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
	        version=info.versionName;   
	    } catch (PackageManager.NameNotFoundException e) {
	    } 
        return version;
	 }
	/**
	 * Returns the integer versionCode of this package, or 0 when the lookup fails.
	 */
	public static int getBuild(Context context){
	    PackageManager manager = context.getPackageManager();
	    PackageInfo info=null;
	    int version=0;
	    try {
	        info = manager.getPackageInfo(context.getPackageName(), 0);
	        version=info.versionCode;   
	    } catch (PackageManager.NameNotFoundException e) {
	    } 
	    return version;
	}
	/**
	 * Returns a device identifier kept in the "Imei" setting. If none is stored, a new one is made
	 * from the clock and saved.
	 */
	public static String getImei(Context context){
		String imei="";
		// imei starts empty, so this branch always runs and the stored setting decides the result.
		if(imei.isEmpty() || imei.length()<13){
			imei=getSetting(context, "Imei");
			if(imei.isEmpty() || imei.length()<13){
				// The current time in milliseconds, as a decimal string, becomes the identifier.
				// Saving it makes every later call return the same value instead of a new
				// timestamp.
				imei=""+ new Date().getTime();
				saveSetting(context, "Imei", imei);
			}
		}
		return imei;
	}
	/**
	 * Free heap in kilobytes: bytes divided by 1024, then cast to int.
	 */
	public static int getFreeMemory(){
		return (int)(Runtime.getRuntime().freeMemory() / 1024);
	}
	/**
	 * Reports totalMemory, the heap currently reserved by the runtime, in kilobytes. It is not the
	 * runtime's maximum heap size.
	 */
	public static int getMaxMemory(){
		return (int)(Runtime.getRuntime().totalMemory() / 1024);
	}
    /**
     * Packs up to three dot-separated parts as hundreds, tens and units. For example "2.3.1" gives
     * 200+30+1 = 231 and "2.3" gives 230. A part that is not a number throws
     * NumberFormatException.
     */
    public static int versionInt(String ver){
    	String[] str=ver.split("\\.");
    	int i=Integer.parseInt(str[0])*100;
    	if(str.length>1) i=i+Integer.parseInt(str[1])*10;
    	if(str.length>2) i=i+Integer.parseInt(str[2]);
    	return i;
    }
	/**
	 * commit writes synchronously and blocks until the value is stored, so do not call this in a
	 * tight loop on the UI thread.
	 */
	static void saveSetting(Context context, String name, String value){
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString(name, value);
	    editor.commit();
	}
	/**
	 * A missing key yields "" rather than null, so every caller tests isEmpty.
	 */
	static String getSetting(Context context, String name){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(name, "");
	}
	/**
	 * Whole hours since the epoch. For example 7,200,000 ms gives 2.
	 */
	static int getCurrentHour(){
		return (int) (new Date().getTime()/3600000);
	}
	/**
	 * True only when the Wi-Fi network specifically is connected. Mobile data does not count.
	 */
	static Boolean checkWifi(Context context){
	    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (info != null && info.isConnected()) {
	        return true;
	    }
	    return false;
	}
	/**
	 * True when any active network is connected, whatever its type.
	 */
	static Boolean checkNetwork(Context context){
	    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = manager.getActiveNetworkInfo();
	    if (info != null && info.isConnected()) {
	        return true;
	    }
	    return false;
	}
	/**
	 * Tells whether a cache file is missing or older than the given number of hours. The current
	 * time is taken as the start of today, not the present moment.
	 */
	static Boolean checkFileHour(String filename, int hours){
		int currenthour=0;
		Boolean result=false;  
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		// When storage is mounted, the name is always joined under the external storage root,
		// whether or not a file exists there.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			filename=(new File(sdCardDir,filename)).toString();
		}
		try {
			// Formatting today's date and parsing it back drops the time of day, giving local
			// midnight in epoch hours. A file written after midnight therefore has a zero or
			// negative age and counts as fresh.
			currenthour=(int)(df.parse(df.format(new Date())).getTime()/3600000);
		} catch (ParseException e) {
		}
        File file=new File(filename);
        if(file.exists()){
	        int filehour=(int)(file.lastModified()/3600000);
	        // Example: with hours = 24, a file last modified 30 hours before today's midnight
	        // gives 30 >= 24, so it is stale.
	        if((currenthour-filehour)>=hours) result=true;
        }else result=true;
        return result;
	}
	/**
	 * Unlike checkFileHour, a missing file returns false here. The check compares against the
	 * present minute, not against midnight.
	 */
	static Boolean checkFileMinute(String filename, int minutes){  
		Boolean result=false;  
        long currenttime= System.currentTimeMillis()/60000;
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			filename=(new File(sdCardDir,filename)).toString();
		}
        File file=new File(filename);
        if(file.exists()){
	        long filetime=file.lastModified()/60000;
	        Log.i("comic", "filetime:" + filename + " currenttime:" + currenttime);
	        // Example: with minutes = 10, a file modified 12 minutes ago gives 12 >= 10, so the
	        // result is true.
	        if((currenttime-filetime)>=minutes) result=true;
        }
        return result;
	}
	public static void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Any non-empty "User" setting counts as logged in. Its content is not checked.
	 */
	static public boolean checkLogin(Context context){
		return !getSetting(context, "User").isEmpty();
	}
	/**
	 * The user name is field 3 of the pipe-separated "User" record. The result is "" when that
	 * field is absent.
	 */
	static public String getUsername(Context context){
		String username="";
		if(getSetting(context, "User").isEmpty()) return "";
		// String.split drops trailing empty fields, which is why every getter checks the array
		// length before indexing.
		String user[]=getSetting(context, "User").split("\\|");
		if(user.length>3) username=user[3];
		return username;
	}
	/**
	 * The admin level is field 11, parsed as an int. An empty or missing field gives 0.
	 */
	static public int getAdmin(Context context){
		String admin="";
		if(getSetting(context, "User").isEmpty()) return 0;
		String user[]=getSetting(context, "User").split("\\|");
		if(user.length>11) admin=user[11];
		// A field that is present but not numeric makes parseInt throw NumberFormatException to
		// the caller.
		if(admin.isEmpty()) return 0;
		else return Integer.parseInt(admin);
	}
	/**
	 * The user ID is field 2 of the record.
	 */
	static public String getUserID(Context context){
		String userID="";
		if(getSetting(context, "User").isEmpty()) return "";
		String[] user=getSetting(context, "User").split("\\|");
		if(user.length>2) userID=user[2];
		return userID;
	}
	/**
	 * The password is field 4 of the record.
	 */
	static public String getUserPassword(Context context){
		String password="";
		if(getSetting(context, "User").isEmpty()) return "";
		String[] user=getSetting(context, "User").split("\\|");
		if(user.length>4) password=user[4];
		return password;
	}
	/**
	 * Rebuilds the "User" record with exactly 16 fields (indexes 0 to 15). It replaces the
	 * password, admin and countdown fields only when their arguments are non-empty, and copies
	 * every other field unchanged.
	 */
	static public void setUserInfo(Context context,String newpassword, String admin, String countdown){
		String saveuser="";
		int i=0;
		// Does nothing when no user is stored, so this cannot create a record.
		if(getSetting(context, "User").isEmpty()) return;
		String user[]=getSetting(context, "User").split("\\|");
		// Example: stored "a|b|7|Tom|pw" with new password "x" and empty admin and countdown
		// becomes "a|b|7|Tom|x" followed by eleven pipes. Fields past index 15 are dropped.
		for(i=0;i<=15;i++){
			saveuser=saveuser+"|";
			if(i==4 && !newpassword.isEmpty()) saveuser=saveuser+newpassword;
			else if(i==11 && !admin.isEmpty()) saveuser=saveuser+admin;
			else if(i==13 && !countdown.isEmpty()) saveuser=saveuser+"1";
			else if(user.length>i) saveuser=saveuser+user[i];
		}
		// Each field is written with a pipe before it, so the leading one is cut to keep field
		// positions the same as in the stored record.
		if(saveuser.startsWith("|")==true) saveuser=saveuser.substring(1);
		saveSetting(context, "User", saveuser);
	}
	/**
	 * Returns a level from 1 to 3 when field 5 matches one of three fixed codes and the date in
	 * field 6 is still in the future. Otherwise it returns 0.
	 */
	static Integer isVip(Context context){
		String userinfo=getSetting(context, "User");
		int vip=0;
		int viplevel;
		if(!userinfo.isEmpty()){
			String[] m=userinfo.split("\\|");
			String card="";
			String time="";
			if(m.length>5) card=m[5].trim();
			if(m.length>6) time=m[6].trim();
			if(!card.isEmpty()){
				if(card.equals("rj6Dphd3")) viplevel=1;
				else if(card.equals("duDqM20f")) viplevel=2;
				else if(card.equals("vlDq9d4Q")) viplevel=3;
				else viplevel=0;
			}else viplevel=0;
			if(viplevel>0){
				  // The date has no time part and parses to midnight. On the expiry day itself,
				  // midnight is already before now, so the level lapses at the start of that day.
				  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				  try{
					Date days= df.parse(time);
					 if(days.after(new Date())) vip=viplevel;
				  }catch(Exception e){
				    }
			}
		}
		return vip;
	}
	/**
	 * Returns the stored "ADS" setting trimmed. No selection is made here.
	 */
	static String getRandomAD(Context context){
		return getSetting(context, "ADS").trim();
	}
	/**
	 * Example: if the admob entry is "p/a/b", index 2 gives "p/b" and index 0 gives "p/p". An
	 * index past the end gives only "p".
	 */
	static String getAdmob(String ad,int index){
		String result="";
		String[] ads=getAD(ad,"admob").split("\\/");
		if(index<ads.length){
			result=ads[0] + "/" + ads[index];
		}else result=ads[0];
		return result;
	}
	/**
	 * Reads a value from a string like "ad=X;admob=Y". It returns the text after "=" in the first
	 * entry whose trimmed form starts with the requested type and "=".
	 */
	static String getAD(String ads,String type){
		String result="";
		if(type.trim()=="") type="ad";
		// Without a semicolon after the first character, the whole string counts as a single plain
		// ad. Only type "ad" then gets a value; any other type gets "".
		if(ads.indexOf(";")>0){
			String[] adarray=ads.split(";");
			for(int i=0;i<adarray.length;i++){
				if(adarray[i].trim().startsWith(type + "=")){
					result=adarray[i].trim().split("=")[1].trim();
					break;
				}
			}
		}else{
			if(type.equals("ad")) result=ads.trim();
		}
		return result;
	}
    /**
     * Plain GET, since a null post body skips the output branch.
     */
    public static String geturl(String url, String encoding){
        return geturl(url, encoding, null);
    }
    // With post set, the request is a POST that carries it as its form body, out of the URL
    public static String geturl(String url, String encoding, String post){  
        // Only spaces are escaped here. Any other character that needs encoding must already be
        // encoded by the caller.
        url=url.replace(" ", "%20");
    	StringBuffer sb = new StringBuffer();
        try {  
        	URL urlConnection=new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();  
            if (post != null) {
                // setDoOutput switches HttpURLConnection to POST. The body must be written before
                // getInputStream sends the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                // The form body is encoded with the same charset later used to decode the
                // response.
                os.write(post.getBytes(encoding));
                os.close();
            }
            InputStream input = connection.getInputStream();  
            BufferedReader bff =  new BufferedReader(new InputStreamReader(input, Charset.forName(encoding)));
            String line = "";  
            // readLine strips line breaks and nothing is put back, so the result is one line.
            // Line-based parsing must use getfile instead.
            while((line=bff.readLine()) != null) {  
                sb.append(line);  
            }    
        } catch (MalformedURLException e) { 
        	Log.i("comic",e.getMessage());
            e.printStackTrace();  
        } catch (IOException e) { 
        	Log.i("comic",e.getMessage());
            e.printStackTrace();  
        }  
        // On any failure the text read so far is returned, which may be "". An error and an empty
        // page therefore look the same.
        return sb.toString();  
    }
    /**
     * Sends a fixed form body "content=1" by POST and never reads the response. Failures are only
     * logged.
     */
    public static void postUrl(String url) {    
        HttpURLConnection con=null;  
        try {    
            URL postUrl = new URL(url);    
            con = (HttpURLConnection) postUrl.openConnection();    
            con.setDoOutput(true);    
            // Input is turned off, so no response body is read back.
            con.setDoInput(false);    
            con.setRequestMethod("POST");    
            con.setUseCaches(false);    
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");    
            con.connect();   
            DataOutputStream dos =     
                new DataOutputStream(con.getOutputStream());     
            String content = "content=" + 1;    
                dos.writeBytes(content); 
            dos.flush();     
            dos.close();    
            con.disconnect();
            Log.e("comic", "posted");    
        } catch (Exception e) {    
            Log.e("comic", e.getMessage());    
        }    
    }    
    /**
     * Reads the file as Big5, matching saveHtml's default, so files saved and read with the
     * defaults round-trip.
     */
    public static String getfile(String filename){
    	return getfile(filename,"Big5");
    }
    /**
     * Returns the external-storage path only when that file already exists there and is writable,
     * since File.canWrite is false for a missing file. Otherwise the name is returned unchanged.
     */
    public static String getSdFile(String filename){
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f=new File(sdCardDir,filename);
			if(f.canWrite()){
				filename=f.getAbsolutePath();
			}
		}
		return filename;
    }
    /**
     * Looks for the name as given first. It tries under the external storage root only when that
     * path does not exist.
     */
    public static String getfile(String filename,String encoding) {
    	File path=new File(filename);
    	if(!path.exists() && Environment.getExternalStorageState()
    			.equals(Environment.MEDIA_MOUNTED)){
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f=new File(sdCardDir,filename);
			if(f.exists()){
				filename=f.toString();
				path=f;
			}
    	}
        File file = path; 
        if (file.exists()) {  
            try {  
                FileInputStream inputStream = new FileInputStream(file);  
                InputStreamReader isr=null;  
                try {  
                    isr = new InputStreamReader(inputStream,encoding);  
                } catch (UnsupportedEncodingException e) {  
                    e.printStackTrace();  
                }  
                BufferedReader bufferedReader = new BufferedReader(isr);  
                StringBuffer str= new StringBuffer("");    
                String line="";    
                try {  
                    while ((line = bufferedReader.readLine())!=null) {  
                        str.append(line);  
                        // A newline is appended after every line, so the result ends with "\n".
                        // This differs from geturl, which joins lines with nothing.
                        str.append("\n");  
                    }  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }
                return str.toString();  
            } catch (FileNotFoundException e) {  
                e.printStackTrace();  
            }  
        }
        // A missing file, or one that cannot be opened, yields "".
        return "";  
    }  
    /**
     * Returns the cached copy when the file exists, either under external storage or at the given
     * path. Otherwise it fetches the URL as Big5. The fetched page is not saved; callers store it
     * with saveHtml.
     */
    public static String gethtml(String url, String cachefile){
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f=new File(sdCardDir,cachefile);
			if(f.exists()){
				cachefile=f.toString();
			}
		}
    	if((new File(cachefile)).exists()){
    		Log.i("comic",cachefile + " " + "exist!");
    		return getfile(cachefile);
    	}else{
    		Log.i("comic", cachefile + " not found!" + "load url:" + url);
    		return geturl(url);
    	}
    }
    public static void saveHtml(String filename, String html){
    	saveHtml(filename, html, "Big5");
    }
    /**
     * Writes the whole string in the given encoding, replacing any existing file. Missing parent
     * folders are created first.
     */
    public static void saveHtml(String filename, String html, String encoding){
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f=new File(sdCardDir,filename);
			// The external-storage path is used only when that file already exists and is
			// writable.
			if(f.canWrite()){
				filename=f.toString();
			}	
		}
        Log.i("comic","savehtml:" + filename);
    	File dir = new File(filename);          
        // getParentFile is non-null only when the name contains a separator, so a bare file name
        // here throws.
        if(!dir.getParentFile().exists()){  
               dir.getParentFile().mkdirs();  
        }  
    	try{
    		File file=new File(filename);
    	    FileOutputStream os=new FileOutputStream(file);
    	    os.write(html.getBytes(encoding));
    	    os.close();
    	}catch(Exception e){
    	}
    }
    /**
     * Returns null when the file is missing or cannot be read. Decoding is left to
     * Drawable.createFromStream, which may also yield null.
     */
    public static Drawable loadImageFile(String url){
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f=new File(sdCardDir,url);
			if(f.exists()){
				url=f.toString();
			}
		}
    	Drawable d=null;
    	File file = new File(url); 
    	if(file.exists()){
        	InputStream is = null;    
        	try {  
        		is = new FileInputStream(file);
        		d = Drawable.createFromStream(is, "src");   
        		is.close();
        	} catch (Exception e1) { 
        		e1.printStackTrace();
        		return null;    
        	} 			
    	}
    	return d;
    }
    /**
     * Opens the connection only to read the Content-Length header. The body is never read. The
     * result is -1 when the server sends no length and 0 when the connection fails.
     */
    public static int getImageLength(String url){
    	int filesize=0;
		try {
			URL m = new URL(url);
			URLConnection connect=m.openConnection();
			connect.connect();
			InputStream is = connect.getInputStream();
			filesize=connect.getContentLength();
		} catch (IOException e) {
			e.printStackTrace();
		}  
    	return filesize;
    }
    /**
     * An existing file is never downloaded again, so the file's existence alone marks a completed
     * download.
     */
    public static void downloadImage(String url,String savefile){
    	if(new File(savefile).exists()) return;
    	if(!new File(savefile).getParentFile().exists()){
    		new File(savefile).getParentFile().mkdirs();
    	}
    	try {
			FileOutputStream fout = new FileOutputStream(savefile);
			try {  
				URL m = new URL(url);
				URLConnection connect=m.openConnection();
				connect.connect();
				InputStream is = connect.getInputStream();
				// Copies in 1 KB blocks until read returns -1 at the end of the stream.
				byte[] b=new byte[1024];
			    int len;
			    while((len=is.read(b))!=-1){
			    	fout.write(b,0,len);
			    }
			    fout.close();
			    is.close();
			} catch (MalformedURLException e) {
				Log.i("comic",e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				// a page cut short is not kept, so that a later call fetches it again
				try { fout.close(); } catch (IOException e1) { }
				new File(savefile).delete();
				Log.i("comic",e.getMessage());
				e.printStackTrace();
			}  
		} catch (FileNotFoundException e) {
			Log.i("comic",e.getMessage());
			e.printStackTrace();
		}
    }

    /**
     * Decodes the local copy when it exists. Otherwise it downloads the URL into that path and
     * decodes the result, so the next call is served from disk.
     */
    public static Bitmap loadBitmapUrl(String url, String local){
		// The external-storage prefix is tried only when the given path does not exist. It is then
		// used whether or not a file is there.
		if (!(new File(local)).exists() && Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			
			local=(new File(sdCardDir,local)).toString();
		}
    	File file=new File(local); 
    	if(file.exists()){
    		try{
    			// BitmapFactory.decodeFile returns null for data it cannot decode, so callers must
    			// handle null even on the cached path.
    			return BitmapFactory.decodeFile(local);
    		}catch(Exception e){
    			e.printStackTrace();
    			return null;
    		}
    	}else{
    		Bitmap d = null;
    		try {  
    			URL m = new URL(url);
    			
    			URLConnection connect=m.openConnection();
    			connect.connect();
    			// a text response means there is no image to save
    			if(String.valueOf(connect.getContentType()).indexOf("text")>=0) return null;
    		    InputStream is = connect.getInputStream();
    		    FileOutputStream fout = new FileOutputStream(file);
    		    // Copies one byte per read call. The whole body lands in the file before it is
    		    // decoded.
    		    for(int b=is.read(); b!=-1; b=is.read())fout.write(b);
    		    fout.close();
    		    is.close();
    		    d = BitmapFactory.decodeFile(local);
    		} catch (IOException e) {
    			e.printStackTrace();
    			// A download failure returns null. Any partly written file stays in place and is
    			// treated as cached next time.
    			return null;
    		}
			return d;
    	}
	}   
	/**
	 * Same cache-then-download flow as loadBitmapUrl, but returns a Drawable. The external-storage
	 * path is used only when that file is already writable.
	 */
	public static Drawable loadImageUrl(String url, String local){
		Drawable d = null; 
		if (!(new File(local)).exists() && Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) { 
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f=new File(sdCardDir,local);
			if(f.canWrite()){
				local=f.toString();
			}
		}
		File file=new File(local);
		if(file.exists()){
			try {  
			FileInputStream is = new FileInputStream(file);
			d = Drawable.createFromStream(is, "src");   
			is.close();
			} catch (IOException e1) {
			e1.printStackTrace();
			return null;
			}
			} else {
			try {  
			URL m = new URL(url);
			URLConnection connect=m.openConnection();
			connect.connect();
			InputStream is = connect.getInputStream();
			FileOutputStream fout = new FileOutputStream(file);
			for(int b=is.read(); b!=-1; b=is.read())fout.write(b);
			fout.close();
			is.close();
			// The downloaded file is decoded from its path, so a file that exists but cannot be
			// decoded gives null.
			d = Drawable.createFromPath(file.toString());
			} catch (IOException e) {
			e.printStackTrace();
			return null;
			}
			}
			return d;
		}
    /**
     * Draws the bitmap into a new square ARGB bitmap clipped to a circle. A wide image keeps its
     * centre square and a tall image keeps its top square. The input bitmap is not modified.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap)  {  
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
        float roundPx;  
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;  
        if (width <= height) {  
            // Integer division before the assignment to float, so an odd side such as 201 gives
            // radius 100.
            roundPx = width / 2;    
            left = 0;  
            top = 0;  
            right = width;  
            bottom = width;  
            height = width;  
            dst_left = 0;  
            dst_top = 0;  
            dst_right = width;  
            dst_bottom = width;  
        } else {  
            roundPx = height / 2;  
            // Example: a 300x200 image gives clip = 50, source 50..250 by 0..200, a 200x200 output
            // and radius 100.
            float clip = (width - height) / 2;  
            left = clip;  
            right = width - clip;  
            top = 0;  
            bottom = height;  
            width = height;  
            dst_left = 0;  
            dst_top = 0;  
            dst_right = height;  
            dst_bottom = height;  
        }  
        
        Bitmap output = Bitmap.createBitmap(width,  
                height, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(output);  
          
        final int color = 0xff424242;  
        final Paint paint = new Paint();  
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);  
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);  
        final RectF rectF = new RectF(dst);  
      
        paint.setAntiAlias(true);  
        // Clears the output to fully transparent, so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);  
        paint.setColor(color);  
        // A rounded rectangle whose corner radius is half the side is a full circle.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);  
      
        // SRC_IN keeps bitmap pixels only where the circle was already drawn, which cuts the image
        // to that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
        canvas.drawBitmap(bitmap, src, dst, paint);  
        return output;  
    }  
	/**
	 * Only the connect step has a 5 s limit; reading has none. Returns the rounded bitmap, or null
	 * when the fetch fails or the data does not decode.
	 */
	public static Bitmap getHttpBitmap(String url) {

	    URL myFileUrl = null;
	    Bitmap bitmap = null;
	    try {
	        myFileUrl = new URL(url);

	        HttpURLConnection conn = (HttpURLConnection) myFileUrl
	                .openConnection();
	        conn.setConnectTimeout(5000);
	        conn.connect();
	        InputStream is = conn.getInputStream();
	        bitmap = BitmapFactory.decodeStream(is);
			if(bitmap!=null) bitmap=toRoundBitmap(bitmap);
			is.close();
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();

	    }
	    return bitmap;

	}
	/**
	 * Saves as JPEG at quality 90, replacing any existing file and creating missing folders. JPEG
	 * has no alpha channel, so transparency in the bitmap is not kept.
	 */
	public static void saveBitmap(Bitmap b,String strFileName) {  
		File file=new File(strFileName);
		try {  
	    	// The folder is everything before the last separator. The name must therefore contain
	    	// one.
	    	String folder=strFileName.substring(0,strFileName.lastIndexOf(File.separator));
	    	File dir=new File(folder);
	    	if(!dir.exists()) dir.mkdirs();
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(file));
			b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}  
	} 	
	public static void uploadFile(String actionUrl, String uploadFile) {
        String BOUNDARY = "*****"; // 分割线
		try {
			URL url = new URL(actionUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			// 发送文件数据
			DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
			String PREFIX = "--";
			String LINE_END="\r\n";
			// One multipart part named "file". Its filename attribute is the path exactly as
			// passed, folders included.
			outStream.writeBytes(PREFIX + BOUNDARY + LINE_END);
			outStream.writeBytes("Content-Disposition: form-data;" +
					"name=\"file\";filename=\"" +
					uploadFile+ "\"" + LINE_END);
			outStream.writeBytes(LINE_END);
			FileInputStream fs=new FileInputStream(new File(uploadFile));
			byte[] buffer=new byte[1024];
			int len=0;
			while((len=fs.read(buffer))!=-1){
				outStream.write(buffer,0,len);
			}
			outStream.writeBytes(LINE_END);
			  
	        // The closing boundary ends with an extra "--" to mark the end of the multipart body.
	        outStream.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);  
			fs.close();
			outStream.flush();
			// 获取返回结果
			InputStream in = conn.getInputStream();
			int b=0;
			StringBuffer sbb = new StringBuffer();
		 // The response is read fully into a buffer that is then dropped. Reading it makes the
		 // request complete, and any failure anywhere is silently ignored.
		 while((b = in.read()) != -1){
		        sbb.append((char)b);	  
			 }
			outStream.close();
		
		} catch (Exception e) {
		}
	}    
    /**
     * Turns paragraph and line-break tags into CRLF and non-breaking-space entities into spaces.
     * All other markup is left as it is.
     */
    public static String htmldecode(String url){
    	return url.replace("<p>","\r\n").replace("<br>","\r\n").replace("&nbsp;", " ");
    }
    public static String emojiEncode(String message){
    	String unicode=(toUnicode(message));
    	Log.i("comic","emoji uni:"+unicode);
	    Pattern p=Pattern.compile("\\\\u[0-9A-F]{4}",Pattern.CASE_INSENSITIVE);
	    Matcher m=p.matcher(unicode);
	    while(m.find()){
	    	String s=m.group();
	    	String aa=s.substring(2).toUpperCase();
	    	// A high surrogate from D83A to D83F starts an emoji pair.
	    	if(aa.matches("(D83A)|(D83B)|(D83C)|(D83D)|(D83E)|(D83F)")){
	    		// surrogate pair: skip its low half and keep both escaped
	    		boolean f=m.find();
	    		if(f){
	    			s=s+m.group();
	    		}
	    	}else if(aa.matches("2[0-9A-F]{3}")){
	    		// symbols in the 2xxx range stay escaped
	    	}else{
	    		// replace changes every copy of this escape at once. The matcher keeps scanning
	    		// the original string, so later matches are unaffected.
	    		unicode=unicode.replace(s, "" + (char)(Integer.parseInt(aa,16)));
	    	}
	    }
	    Log.i("comic","emoji result:"+unicode);
    	return unicode;
	}
    /**
     * The reverse of emojiEncode: every backslash-u escape becomes its char. Two escaped surrogate
     * halves placed side by side join back into one emoji.
     */
    public static String emojiDecode(String message){
    	// A quick check that skips regex work when the text holds no escape.
    	if(message.indexOf("\\u")>=0){
		    Pattern p=Pattern.compile("\\\\u[0-9A-F]{4}",Pattern.CASE_INSENSITIVE);
		    Matcher m=p.matcher(message);
		    while(m.find()){
		    	String s=m.group();
		    	String aa="" + (char)Integer.parseInt(s.substring(2), 16);
		    	if(s!=null && s.length()>0)message=message.replace(s, aa);
		    }	
    	}
    	return message;
	}
	/**
	 * Keeps ASCII as it is, maps full-width forms to ASCII, and writes every other char as a
	 * backslash-u and four uppercase hex digits. Surrogate halves are escaped one at a time.
	 */
	public static String toUnicode(String string) {
		char[] utfBytes = string.toCharArray();
		StringBuffer sb=new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(utfBytes[i]);
			if (ub == Character.UnicodeBlock.BASIC_LATIN) {
				sb.append(string.substring(i,i+1));
			} else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				// full-width form to its ASCII counterpart
				int j = utfBytes[i];
				// Full-width forms sit 65248 above their ASCII form. For example 'Ａ' (65313)
				// becomes 'A' (65).
				sb.append( (char) (j - 65248));
			} else {
				int charInt = utfBytes[i];
				if (charInt < 0) {
					charInt += 2;
					charInt ^= 32;
				}
				sb.append("\\u"+ String.format("%04X", charInt));
			}
		}
		return sb.toString();
	}
	/**
	 * Replaces two fixed entities, then decodes numeric entities that have exactly five decimal
	 * digits.
	 */
	public static String u2c(String aaaa){
		String result=aaaa.replace("&nbsp;", " ").replace("&#8231;", "\u00b7");
		String aa="";
		if(result.indexOf("&#")>=0){
		    // Only five-digit forms match. "&#1234;" or a hex entity stays as it is.
		    Pattern p=Pattern.compile("&#[\\d]{5};");
		    Matcher m=p.matcher(result);
		    while(m.find()){
		    	String s=m.group();
		    	aa=s.replace("&#", "");
		    	aa=aa.replace(";", "");
		    	// Example: "&#20013;" becomes the char with value 20013.
		    	aa=""+ (char)Integer.parseInt(aa);
		    	if(s!=null && s.length()>0)result=result.replace(s, aa);
		    }		
		}
		return result;
	}
    /**
     * Maps code points in the older range through prop and copies all other code points unchanged.
     * If any exception occurs, including a null table, the input is returned unchanged.
     */
    public static String unicode5To6(String msg){
    	StringBuffer result = new StringBuffer();  
	    try {  
	        int length = msg.length();  
	        char[] ca = msg.toCharArray();  
	        for (int i = 0; i < length;) {
	    		int aa=ca[i];
		    	if(Character.isHighSurrogate(ca[i])){
		    		// A high surrogate as the last char has no partner. ca[i+1] then throws and
		    		// the catch returns the original text.
		    		aa=Character.toCodePoint(ca[i], ca[i+1]);
		    	}	    		
	    		if((aa>=MIN_UNICODEFIVE && aa<=MAX_UNICODEFIVE)){
	    			String uni5=Integer.toHexString(aa).toUpperCase();
	    			// Example key: 0xE001 is looked up as a backslash-u followed by "E001".
	    			String uni6=prop.getProperty("\\u" + uni5);
	    			if(uni6!=null){
	    				// a mapped value may hold two code points
	    				int surrogate=uni6.indexOf("\\u", 2);
	    				if(surrogate<0) surrogate=uni6.indexOf("0x", 2);
	    				if(surrogate>0){

		    				// The text before the second prefix is the first code point and the
		    				// rest is the second. Each has its backslash-u or 0x prefix removed
		    				// and is parsed as hex.
		    				result.append(Character.toChars(Integer.parseInt(uni6.substring(0,surrogate).replaceFirst("\\\\u","").replaceFirst("0x",""),16)));
		    				result.append(Character.toChars(Integer.parseInt(uni6.substring(surrogate).replaceFirst("\\\\u","").replaceFirst("0x",""),16)));
	    				}else{
	    					result.append(Character.toChars(Integer.parseInt(uni6.replaceFirst("\\\\u","").replaceFirst("0x", ""),16)));
	    				}
	    			}else{
	    	    		result.append(Character.toChars(aa));
	    			}
	    		}else{
    	    		result.append(Character.toChars(aa));
	    		}
    	    	// A pair takes two chars, so the index skips both to stay on a code-point
    	    	// boundary.
    	    	if(Character.isHighSurrogate(ca[i])) i=i+2;
	    		else i++;
	         }  
	        
	         msg=result.toString();  
	     } catch (Exception e) {e.printStackTrace();}  
		// msg is reassigned only after the loop finishes, so a failure part way returns the
		// untouched input and never a partial result.
		return msg;
    	
    }
    /**
     * The reverse of unicode5To6: code points in the newer range are mapped through propValue and
     * all others are copied. It fails back to the input in the same way.
     */
    public static String unicode6To5(String msg){
	     StringBuffer result = new StringBuffer();  
	     try {  
        int length = msg.length();  
        char[] ca = msg.toCharArray();  
        for (int i = 0; i < length;) {
    		int aa=ca[i];
	    	if(Character.isHighSurrogate(ca[i])){
	    		aa=Character.toCodePoint(ca[i], ca[i+1]);
	    	}	    		
    		if((aa>=MIN_UNICODESIX && aa<=MAX_UNICODESIX)){
    			String uni5=Integer.toHexString(aa).toUpperCase();
    			// Example key: 0x1F004 is looked up as "0x1F004".
    			String uni6=propValue.getProperty("0x" + uni5);
    			if(uni6!=null){
    				result.append(Character.toChars(Integer.parseInt(uni6.replaceFirst("\\\\u",""),16)));
    			}else{
    	    		result.append(Character.toChars(aa));
    			}
    		}else{
	    		result.append(Character.toChars(aa));
    		}
	    	if(Character.isHighSurrogate(ca[i])) i=i+2;
    		else i++;
         }  
        
         msg=result.toString();  
     } catch (Exception e) {e.printStackTrace();}  
		return msg;
    	
    }
    public static String c2u(String filter){
    	char aChar;
    	aChar=filter.charAt(0);
    	return "\\u"+Integer.toHexString(aChar);
    }
    /**
     * Counts matches of find, overlaps included, by moving one char past the start of each match.
     * Example: "aaa" with "aa" gives 2.
     */
    public static int getCount(String input, String find){
 	   int result=0;
 	  if(input.length()>=find.length()){
	       // The loop runs at most length+1 times, which caps the count at the original length
	       // plus one.
	       for(int i=0, n=input.length();i<= n;i++){
	      	 int f=input.indexOf(find);
	      	 if(f>=0){
	      		 result+=1;
	      		 input=input.substring(f+1);
	      	 }
	       }	  
 	  }
 	   return result;
    }
    // simplified to traditional
    public static String j2f(String input){
  	  // Returns "" for null or empty input, so callers never receive null.
  	  if(input==null || input.isEmpty()) return "";
  	  // Every table entry is one char, so replacements keep the length and the index i stays
  	  // valid.
  	  for(int i=0;i<input.length();i++){
  		  int j=_gb.indexOf(input.substring(i,i+1));
  		  if(j!=-1){
  			  // replace changes every copy at once, so later positions holding the same char have
  			  // already been converted.
  			  input=input.replace(_gb.substring(j,j+1), _big5.substring(j,j+1));
  		  }
  	  }		  
  	  return input;
    }    
    // traditional to simplified
    public static String f2j(String input){
  	  // Returns "" for null or empty input, in the same way as j2f.
  	  if(input==null || input.isEmpty()) return "";
  	  for(int i=0;i<input.length();i++){
  		  int j=_big5.indexOf(input.substring(i,i+1));
  		  // Converts each char found in the traditional table, everywhere in the text, to the
  		  // simplified char at the same index.
  		  if(j!=-1){
  			  input=input.replace(_big5.substring(j,j+1), _gb.substring(j,j+1));
  		  }
  	  }		  
  	  return input;
    }    

	/**
	 * The locale as a lowercase string, such as "zh_cn" or "en_us".
	 */
	public static String getLang(Context context){
		return context.getResources().getConfiguration().locale.toString().toLowerCase();
	}
	/**
	 * True only for mainland China locales: "zh_CN" gives true and "zh_TW" gives false.
	 */
	public static boolean isGB(Context context){
		String lang=getLang(context);
		if(lang.endsWith("zh_cn")) return true;
		else return false;
	}
	/**
	 * Shows a cancelable dialog whose only button, OK, just dismisses it. Must be called with a
	 * context that can show windows.
	 */
	public static void alert(Context context, String Title, String Message){
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(context).setTitle(Title);
		builder.setMessage(Message);
		builder.setCancelable(true);
		builder.setNegativeButton("OK", 
				new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Turns a "yy-MM-dd HH:mm:ss" timestamp into a relative label. The raw input is returned when
	 * it does not parse or is more than 72 hours old.
	 */
	public static String showdate(Context context, String mydate) {
		SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		String result = "";
			long now = 0;
			String hour ="";
			// The text after the first space is kept as the time shown in the "yesterday" and "day
			// before" labels.
			if(mydate.indexOf(" ")>0){
				String timer[]=mydate.split(" ");
				hour=timer[1];
			}

			try {
				// Converts to minutes since the epoch, then to minutes elapsed. A future timestamp
				// gives a negative age.
				long date = (df.parse(mydate.trim()).getTime() - 1)/ 60000;
				now = (new Date()).getTime() / 60000;
				date=now - date;	
				// An age of one minute or less, or in the future, shows as "1 minute in".
				if (date <= 1 || date < 0) {
					result = "1"+ context.getResources().getString(R.string.minute) + context.getResources().getString(R.string.in);
				} else if (date <=60) {
					result = date + context.getResources().getString(R.string.minute) + context.getResources().getString(R.string.ago);
				} else if (date <= 1*24*60) {
					// Example: 90 minutes gives 90/60 = 1, so "1 hour ago". Anything up to 1440
					// minutes ends here.
					result = (date / 60) + context.getResources().getString(R.string.hour) + context.getResources().getString(R.string.ago);
				} else if (date <= 24 * 60) {
					result = context.getResources().getString(R.string.today) + " " + hour;
				} else if (date <= 48 * 60) {
					// Example: 1800 minutes (30 hours) shows "yesterday" followed by the time
					// part.
					result = context.getString(R.string.yesterday) + " " + hour;
				} else if (date <=72 * 60) {
					result = context.getString(R.string.onedaybefore) + " " + hour;
				} else {
					result = "";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		// An empty label, from a parse failure or an old date, falls back to the original text.
		if(result.isEmpty()){
			result=mydate;
		}
		return result;
	}


	/**
	 * Parses a decimal int and returns 0 for null, empty or non-numeric input. For example "12a"
	 * gives 0.
	 */
	static int Int(String num){
		int i=0;
		try{
			i=Integer.parseInt(num);
		}catch(Exception e){
		}
		return i;
	}
	public static void logout() {

	}

}
